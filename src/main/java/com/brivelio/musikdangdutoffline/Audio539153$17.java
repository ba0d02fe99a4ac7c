package com.brivelio.musikdangdutoffline;

final class Audio539153$17
implements DialogCallback {
    final Audio539153 this$0;
    final AudioItem val$item;

    Audio539153$17(Audio539153 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    /**
     * Called when metadata arrives. Dialog 3 is removed first, then dialog 2 is shown.
     */
    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        Audio539153.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio539153.access$5100(this.this$0);
        // Set before showDialog so the flag is already true while dialog 2 is open.
        this.this$0.showingTrackInfo = true;
        Audio539153.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
