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
     * Called when metadata arrives. Dialog 3 is removed first, then dialog 2 is shown.
     */
    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        this.audio.watchForMediaPlayerInitialized();
        this.audio.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.setTrackInfoMessage();
        // Set before showDialog so the flag is already true while dialog 2 is open.
        this.audio.showingTrackInfo = true;
        this.audio.playerReady();
        this.audio.showDialog(2);
    }
}
