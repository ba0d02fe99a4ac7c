/*
 * Callback for a finished metadata lookup on one AudioItem. It closes the progress dialog, fills
 * the activity's track fields from the item and, when present, from the metadata, rebuilds the
 * message and opens the track info dialog. It uses the activity's named dialog constants instead
 * of bare numbers.
 */
package com.brivelio.musikdangdutoffline;

final class Audio539153_MetadataCallback
implements DialogCallback {
    final Audio539153 audio;
    final AudioItem item;

    Audio539153_MetadataCallback(Audio539153 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    /**
     * Called when metadata arrives. The progress dialog is removed first, then the info dialog shown.
     */
    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.audio.removeDialog(Audio539153.DIALOG_PROGRESS);
        this.audio.watchForMediaPlayerInitialized();
        this.audio.trackInfoTitle = this.item.title;
        // A null result is not an error here: the dialog still opens, with artist, album and year
        // blank.
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast is always cleared, so no value from an earlier lookup survives.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Called only after all six fields hold this item's values.
        this.audio.setTrackInfoMessage();
        // Set before showDialog so the flag is already true while the track info dialog is open.
        this.audio.showingTrackInfo = true;
        this.audio.playerReady();
        this.audio.showDialog(Audio539153.DIALOG_TRACK_INFO);
    }
}
