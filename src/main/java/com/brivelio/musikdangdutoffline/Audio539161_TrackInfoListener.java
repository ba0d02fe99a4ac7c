/*
 * Listener for a lookup tied to one AudioItem. Loaded info is passed with that item to
 * showTrackInfo. A failure reported with the neutral or positive button code keeps its text in the
 * activity's lastBadHtml.
 */
package com.brivelio.musikdangdutoffline;

import android.content.DialogInterface;

// Handles the result of a stream's track info lookup
final class Audio539161_TrackInfoListener implements TrackInfoCallbacks.DialogListener {
    final Audio539161 audio;
    final AudioItem item;

    Audio539161_TrackInfoListener(Audio539161 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // The item comes from construction, not from the TrackInfo.
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onTrackInfoFailed(String uri, int resultCode) {
        // Any other result code leaves lastBadHtml unchanged.
        if (resultCode == DialogInterface.BUTTON_NEUTRAL || resultCode == DialogInterface.BUTTON_POSITIVE) {
            // Remember the stream uri whose info could not be used
            audio.lastBadHtml = uri;
        }
    }
}
