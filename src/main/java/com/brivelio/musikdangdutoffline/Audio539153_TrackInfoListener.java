/*
 * Listener for one AudioItem's track info lookup. Loaded info is forwarded with the item to
 * showTrackInfo. A failure with the neutral or positive button code keeps the text in the
 * activity's lastFailedUrl.
 */
package com.brivelio.musikdangdutoffline;

import android.content.DialogInterface;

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
        // Any other button discards the text.
        switch (button) {
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE: {
                // Overwrites whatever an earlier failure stored.
                this.audio.lastFailedUrl = text;
                break;
            }
            default: {
                break;
            }
        }
    }
}
