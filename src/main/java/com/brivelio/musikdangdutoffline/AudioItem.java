/*
 * Holds one playlist track, with its title, uri, optional tags and where it comes from, and passes
 * it between components as a Parcelable. The Parcel constructor reads the fields in exactly the
 * order writeToParcel writes them, and the source travels as its enum name. Identity checks
 * compare source, uri and title rather than object references, so a track in a freshly built copy
 * of a list still matches the one playing.
 */
package com.brivelio.musikdangdutoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

// One track of a playlist.
public class AudioItem implements Parcelable {
    public enum Source {
        ASSET, FILE, STREAM;

        // A live stream: it can be played but not downloaded, shared as a file or set as a sound.
        public boolean isLive() {
            return this == STREAM;
        }
    }

    public String title;
    // An asset path relative to Playlist.folder, or a URL.
    public String uri;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Source source;

    public AudioItem(final String title, final String uri, final String description, final Source source) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.source = source;
    }

    /**
     * Must read in the same order as writeToParcel; a new field has to go at the same position in
     * both.
     */
    protected AudioItem(final Parcel in) {
        this.title = in.readString();
        this.uri = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
        this.description = in.readString();
        this.source = Source.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.title);
        dest.writeString(this.uri);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        dest.writeString(this.description);
        // source must be non-null here; empty() sets ASSET, so even an empty item can be written.
        dest.writeString(this.source.name());
    }

    public static AudioItem empty() {
        return new AudioItem(null, null, null, Source.ASSET);
    }

    // The uri is a URL.
    public boolean isRemote() {
        // Both FILE and STREAM count as remote, but only FILE is cacheable.
        return this.source != Source.ASSET;
    }

    // A remote file, which the cache can download.
    public boolean isCacheable() {
        return this.source == Source.FILE;
    }

    public boolean isAsset() {
        return this.source == Source.ASSET;
    }

    /**
     * artist, album, year and description are ignored, and two null uris or titles count as equal
     * under TextUtils.equals.
     */
    public boolean isSameTrack(final AudioItem other) {
        return other != null && this.source == other.source && TextUtils.equals(this.uri, other.uri)
                && TextUtils.equals(this.title, other.title);
    }

    public static boolean areSame(final AudioItem a, final AudioItem b) {
        // Two nulls are the same; a null and a non-null are not, whichever side the null is on.
        return a == b || (a != null && a.isSameTrack(b));
    }
}
