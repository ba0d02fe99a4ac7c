package com.brivelio.musikdangdutoffline;

final class Audio539153$16
implements TrackInfoCallbacks.DialogListener {
    final Audio539153 this$0;
    final AudioItem val$item;

    Audio539153$16(Audio539153 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        Audio539153.access$3300(this.this$0, this.val$item, trackInfo);
    }

    @Override
    public final void onTrackInfoFailed(String text, int button) {
        // -1 and -3 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEUTRAL; any other button
        // discards the text.
        switch (button) {
            case -3:
            case -1: {
                this.this$0.lastHtml = text;
                break;
            }
            default: {
                break;
            }
        }
    }
}
