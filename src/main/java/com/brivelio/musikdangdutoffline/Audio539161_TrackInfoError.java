/*
 * Runnable for a failed track info lookup: it closes dialog 3 and shows the
 * unable_to_get_track_info toast for a long duration.
 */
package com.brivelio.musikdangdutoffline;

import android.widget.Toast;

final class Audio539161_TrackInfoError implements Runnable {
    final Audio539161 audio;

    Audio539161_TrackInfoError(Audio539161 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes the same dialog as the success paths but leaves the track fields and
        // showingTrackInfo unchanged.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
