package com.brivelio.musikdangdutoffline;

final class Audio539153$18
implements Runnable {
    final Audio539153 this$0;
    final AudioItem val$item;

    Audio539153$18(Audio539153 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    /**
     * The path without metadata: artist, album, year and shoutcast are blanked so no values from
     * an earlier track remain.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio539153.access$5300(this.this$0);
        Audio539153.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio539153.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
