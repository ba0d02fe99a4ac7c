/*
 * Runnable that shows the track info dialog from the item alone, with no metadata lookup: it
 * closes the progress dialog, copies the title and description, and rebuilds the message.
 */
package com.brivelio.musikdangdutoffline;

final class Audio539153_TrackInfoWithoutMetadata
implements Runnable {
    final Audio539153 audio;
    final AudioItem item;

    Audio539153_TrackInfoWithoutMetadata(Audio539153 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    /**
     * The path without metadata: artist, album, year and shoutcast are blanked so no values from
     * an earlier track remain.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(Audio539153.DIALOG_PROGRESS);
        this.audio.watchForMediaPlayerInitialized();
        // playerReady runs before the fields are assigned here, while in the metadata callback it
        // follows setTrackInfoMessage.
        this.audio.playerReady();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.setTrackInfoMessage();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio539153.DIALOG_TRACK_INFO);
    }
}
