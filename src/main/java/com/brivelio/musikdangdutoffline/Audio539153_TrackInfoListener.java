package com.brivelio.musikdangdutoffline;

final class Audio539153_TrackInfoListener
implements TrackInfoCallbacks.DialogListener {
    final Audio539153 audio;
    final AudioItem item;

    Audio539153_TrackInfoListener(Audio539153 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onTrackInfoFailed(String text, int button) {
        // -1 and -3 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEUTRAL; any other button
        // discards the text.
        switch (button) {
            case -3:
            case -1: {
                this.audio.lastHtml = text;
                break;
            }
            default: {
                break;
            }
        }
    }
}
