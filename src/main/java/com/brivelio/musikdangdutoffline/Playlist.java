/*
 * Holds an ordered track list with a current index and the modes that steer previous and advance.
 * While shuffling, moves go through a separate permutation, order, so item indices stay stable.
 * PlaylistExpander builds a list from resource arrays and fetches M3U files for "playlist"
 * entries; PlaylistLoader writes a list to a private JSON file and reads it back. Both builders
 * use one State enum and a volatile state field, so another thread can cancel a long load, which
 * their loops check between steps.
 */
package com.brivelio.musikdangdutoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// The playlist model: the tracks, the current index, the shuffle and repeat modes.
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Advance { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC }

    // The class name of the screen that owns the list.
    public String id;
    public String name;
    // The asset sub-folder that asset uris are relative to.
    public String folder;
    public String source;
    public String description;
    public String extra;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Written by AudioService on each state change; a list that is built or read from disk starts
     * as Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex stores -1 for any out-of-range value.
     */
    private int currentIndex = -1;
    // The play order while shuffling: a permutation of the item indices.
    private int[] order;

    /**
     * Package-private: lists come from PlaylistExpander.build or PlaylistLoader.read.
     */
    Playlist() {
    }

    public int size() {
        return this.items.size();
    }

    public boolean isSamePlaylist(final Playlist other) {
        // Two different objects match only by a non-null, equal id; with a null id only the object
        // itself matches.
        return other != null && (other == this || (this.id != null && this.id.equals(other.id)));
    }

    public boolean isSameAs(final Object other) {
        // Reference identity only, unlike isSamePlaylist.
        return other == this;
    }

    // Same tracks and the same play order.
    public boolean isSameContent(final Playlist other) {
        // Orders are compared too, so two copies with the same tracks but different shuffles
        // differ; two null orders are equal.
        if (other == null || other.size() != size() || !Arrays.equals(this.order, other.order)) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(this.items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(final int index) {
        // Example: with 4 tracks, setCurrentIndex(4) or setCurrentIndex(-2) stores -1.
        this.currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public AudioItem getCurrent() {
        return getItem(this.currentIndex);
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < size(); i++) {
            // Matches by source, uri and title; a null item never matches.
            if (this.items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < size(); i++) {
            // A null uri never matches, not even an item whose uri is null.
            if (uri != null && uri.equals(this.items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < size();
    }

    // The player acts on the current track only (pause, stop, play from the start).
    public boolean isPlayableAt(final int index) {
        // True only for the current index, so any other valid index is not playable here.
        return isValidIndex(index) && index == this.currentIndex;
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    // Moves to the previous track in play order; from the first one only when repeating all.
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        // With no current track positionOf gives -1 and pos becomes -2, so the branch below starts
        // from the last track whatever the repeat mode.
        int pos = positionOf(this.currentIndex) - 1;
        if (pos < 0) {
            // Example: a sequential 3-track list on index 0 returns false unless all tracks
            // repeat, in which case it moves to index 2.
            if (this.repeatMode != RepeatMode.ALL_TRACKS && this.currentIndex != -1) {
                return false;
            }
            pos = size() - 1;
        }
        this.currentIndex = indexAt(pos);
        return true;
    }

    // Moves to the next track in play order. At the end of the list an automatic advance stops
    // unless all tracks repeat; a manual one wraps. Repeat-one keeps an automatic advance in place.
    public boolean advance(final Advance reason) {
        if (size() == 0) {
            return false;
        }
        // Repeat-one keeps the index and reports success, so the caller restarts the same track; a
        // manual advance still moves.
        if (reason == Advance.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.currentIndex)) {
            return true;
        }
        // From no current track positionOf gives -1, so the first track in play order is chosen.
        int pos = positionOf(this.currentIndex) + 1;
        if (pos >= size()) {
            // Example: on the last of 3 tracks, AUTOMATIC with repeat OFF returns false and the
            // caller stops; MANUAL, or repeat all, goes back to position 0.
            if (reason == Advance.AUTOMATIC && this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            if (this.shuffleMode == ShuffleMode.SHUFFLE) {
                // Each wrap while shuffling makes a fresh order, so the next round plays in a new
                // sequence.
                shuffle();
            }
            pos = 0;
        }
        this.currentIndex = indexAt(pos);
        return true;
    }

    // Makes a new random play order. The list itself keeps its order.
    public void shuffle() {
        final List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            indices.add(i);
        }
        // Uses the default random source of Collections.shuffle.
        Collections.shuffle(indices);
        this.order = new int[indices.size()];
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = indices.get(i);
        }
    }

    // Position of an item index in the play order, -1 for none.
    private int positionOf(final int index) {
        // Played in sequence, position and index are the same number.
        if (this.shuffleMode != ShuffleMode.SHUFFLE || index == -1) {
            return index;
        }
        // A missing order, or one left from a different size, is rebuilt lazily here and in
        // indexAt.
        if (this.order == null || this.order.length != size()) {
            shuffle();
        }
        for (int pos = 0; pos < this.order.length; pos++) {
            if (this.order[pos] == index) {
                return pos;
            }
        }
        return -1;
    }

    private int indexAt(final int pos) {
        if (this.shuffleMode != ShuffleMode.SHUFFLE) {
            return pos;
        }
        if (this.order == null || this.order.length != size()) {
            shuffle();
        }
        // Callers have already wrapped pos into 0 to size - 1.
        return this.order[pos];
    }

    // Nothing is left pending between hand-overs, so there is nothing to do.
    public static void validate() {
    }

    // True when a track is a remote playlist, which only the manager's worker thread can expand.
    public static boolean isExpandable(final Context context, final int typesArrayId, final int filesArrayId) {
        // Only the types array decides; files just bounds the loop to the shorter array, so types
        // past the length of files are not checked.
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesArrayId);
        final String[] files = res.getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("playlist".equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    // Builds a playlist from the track arrays, resolving remote playlist entries into their tracks.
    public static class PlaylistExpander {
        // The storage key "AudioNNNNNN/playlist_…", also the folder when none is set.
        public String key;
        // The screen's class name; it becomes Playlist.id.
        public String playlistId;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String folder;
        public String source;
        public String description;
        public String extra;

        /**
         * Set only by the two-argument constructor; null for the Context one.
         */
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the expand loop.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(final Context context) {
            // Leaves id and name null; playlistId can be set afterwards, name cannot.
            this(null, null);
        }

        public PlaylistExpander(final String id, final String name) {
            this.playlistId = id;
            this.name = name;
        }

        public PlaylistExpander setTracks(final Context context, final int filesArr, final int titlesArr, final int descriptionsArr, final int typesArr) {
            final Resources res = context.getResources();
            // All four arrays are read first, then expand does the work on the calling thread.
            return expand(res.getStringArray(filesArr), res.getStringArray(titlesArr), res.getStringArray(descriptionsArr), res.getStringArray(typesArr));
        }

        // Blocking: a "playlist" entry is fetched over HTTP, so call it off the main thread
        // unless the arrays hold no such entry.
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            // A cancel before the call returns at once with no items, and state stays CANCELLED.
            if (this.state == PlaylistLoader.State.CANCELLED) {
                return this;
            }
            this.state = PlaylistLoader.State.RUNNING;
            try {
                // files sets the count; shorter titles or descriptions give null, and a missing
                // type means asset. A cancel stops the loop before the next entry.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    final String title = i < titles.length ? titles[i] : null;
                    final String description = i < descriptions.length ? descriptions[i] : null;
                    final String type = i < types.length ? types[i] : "asset";
                    if ("playlist".equals(type)) {
                        addPlaylistEntries(files[i], description);
                    } else if ("stream".equals(type)) {
                        this.items.add(new AudioItem(title, files[i], description, AudioItem.Source.STREAM));
                    } else if ("file".equals(type)) {
                        this.items.add(new AudioItem(title, files[i], description, AudioItem.Source.FILE));
                    } else {
                        // Any unknown type string, not only "asset", becomes an asset.
                        this.items.add(new AudioItem(title, files[i], description, AudioItem.Source.ASSET));
                    }
                }
                // A cancelled run stays CANCELLED rather than DONE, though the items added so far
                // are kept.
                if (!isCancelled()) {
                    this.state = PlaylistLoader.State.DONE;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (!isCancelled()) {
                    this.state = PlaylistLoader.State.FAILED;
                }
            }
            return this;
        }

        // Reads an M3U file: each "#EXTINF:-1,Title" line names the entry that follows it.
        private void addPlaylistEntries(final String url, final String description) throws IOException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s limits on connecting and on each read keep a stalled server from blocking the
            // caller indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                // The file is decoded as UTF-8 whatever charset the server declares.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        // Everything after the first comma is the title; a tag with no comma
                        // clears it.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative entries resolve against the playlist's URL, e.g. a bare file
                        // name is taken from the same directory as the playlist file.
                        final String entry = new URL(new URL(url), line).toString();
                        // Every entry becomes a cacheable FILE item, titled with its own URL when
                        // no #EXTINF came before it.
                        this.items.add(new AudioItem(title != null ? title : entry, entry, description, AudioItem.Source.FILE));
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        // Null when the expansion failed.
        public Playlist build() {
            // A cancelled, pending or running expander still builds, with whatever items it holds.
            if (this.state == PlaylistLoader.State.FAILED) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = this.playlistId;
            playlist.name = this.name;
            playlist.folder = this.folder != null ? this.folder : this.key;
            playlist.source = this.source;
            playlist.description = this.description;
            playlist.extra = this.extra;
            // Null modes keep the Playlist defaults, OFF and SEQUENTIAL.
            if (this.shuffleMode != null) {
                playlist.shuffleMode = this.shuffleMode;
            }
            if (this.repeatMode != null) {
                playlist.repeatMode = this.repeatMode;
            }
            // The items go into the new list's own ArrayList, but the AudioItem objects are shared
            // with the expander.
            playlist.items.addAll(this.items);
            return playlist;
        }

        public boolean isRunning() {
            return this.state == PlaylistLoader.State.RUNNING;
        }

        public boolean isPending() {
            return this.state == PlaylistLoader.State.PENDING;
        }

        public boolean isCancelled() {
            return this.state == PlaylistLoader.State.CANCELLED;
        }

        // May be called from another thread; expand stops at its next check.
        public void cancel() {
            this.state = PlaylistLoader.State.CANCELLED;
        }
    }

    // Reads and writes a playlist as a JSON file in the app's files dir.
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        // Written from the main thread to cancel.
        public volatile State state = State.PENDING;
        // When the file was saved, in millis.
        public long timestamp;

        /**
         * Used only by save; read builds a new Playlist from json instead.
         */
        private Playlist playlist;
        /**
         * Filled by load once the text has been parsed, and used by read.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        // Throws FileNotFoundException when the file is missing.
        public void load(final Context context, final String file) throws IOException {
            // A cancel before the call leaves the file unread and state CANCELLED.
            if (this.state == State.CANCELLED) {
                return;
            }
            this.state = State.RUNNING;
            final StringBuilder text = new StringBuilder();
            try {
                // openFileInput reads from the app's private files dir; a missing file throws
                // FileNotFoundException, which sets FAILED and is rethrown.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(file), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        // Lines are joined with '\n', which JSON parsing ignores between tokens.
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                // A cancel during reading returns without parsing.
                if (isCancelled()) {
                    return;
                }
                this.json = new JSONObject(text.toString());
                // A file without a numeric timestamp is rejected as a bad playlist file.
                this.timestamp = this.json.getLong("timestamp");
            } catch (JSONException e) {
                fail();
                throw new IOException("Bad playlist file " + file, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
            if (!isCancelled()) {
                this.state = State.DONE;
            }
        }

        private void fail() {
            // A cancel takes priority over a failure, so a cancelled load reports CANCELLED even
            // if it also threw.
            if (!isCancelled()) {
                this.state = State.FAILED;
            }
        }

        // The loaded list, or null when nothing was loaded.
        public Playlist read(final Context context) {
            // read checks only json, not state; with nothing loaded it returns null.
            if (this.json == null) {
                return null;
            }
            final Playlist playlist = new Playlist();
            // Absent keys come back as null through the null fallback.
            playlist.id = this.json.optString("id", null);
            playlist.name = this.json.optString("name", null);
            playlist.folder = this.json.optString("folder", null);
            playlist.source = this.json.optString("source", null);
            playlist.description = this.json.optString("description", null);
            playlist.extra = this.json.optString("extra", null);
            // A missing mode falls back to OFF or SEQUENTIAL; an unknown name makes valueOf throw
            // IllegalArgumentException.
            playlist.repeatMode = RepeatMode.valueOf(this.json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(this.json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            final JSONArray tracks = this.json.optJSONArray("tracks");
            // A missing tracks array gives an empty list.
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                final JSONObject t = tracks.optJSONObject(i);
                // A track with no saved source becomes ASSET.
                final AudioItem item = new AudioItem(t.optString("title", null), t.optString("uri", null), t.optString("description", null),
                        AudioItem.Source.valueOf(t.optString("source", AudioItem.Source.ASSET.name())));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                playlist.items.add(item);
            }
            // The list that is read has current index -1, no shuffle order and state Stopped.
            return playlist;
        }

        public void save(final Context context, final String file) throws IOException {
            this.state = State.RUNNING;
            try {
                // The timestamp is taken at save time and stored both in the file and on this
                // loader.
                this.timestamp = System.currentTimeMillis();
                final JSONObject json = new JSONObject();
                json.put("timestamp", this.timestamp);
                json.put("id", this.playlist.id);
                json.put("name", this.playlist.name);
                json.put("folder", this.playlist.folder);
                json.put("source", this.playlist.source);
                json.put("description", this.playlist.description);
                json.put("extra", this.playlist.extra);
                json.put("repeatMode", this.playlist.repeatMode.name());
                json.put("shuffleMode", this.playlist.shuffleMode.name());
                final JSONArray tracks = new JSONArray();
                for (final AudioItem item : this.playlist.items) {
                    final JSONObject t = new JSONObject();
                    t.put("title", item.title);
                    t.put("uri", item.uri);
                    t.put("description", item.description);
                    t.put("source", item.source.name());
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    tracks.put(t);
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name with the new content.
                final OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                fail();
                throw new IOException("Unable to write playlist " + file, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
            // state ends as DONE unless a cancel arrived while writing.
            if (!isCancelled()) {
                this.state = State.DONE;
            }
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == State.FAILED;
        }

        public boolean isRunning() {
            return this.state == State.RUNNING;
        }

        public boolean isPending() {
            return this.state == State.PENDING;
        }
    }
}
