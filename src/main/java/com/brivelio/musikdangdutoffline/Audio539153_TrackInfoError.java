/*
 * Runnable for a failed lookup: it closes the progress dialog and shows a long toast, leaving the
 * track fields unchanged and opening no info dialog.
 */
package com.brivelio.musikdangdutoffline;

import android.widget.Toast;

final class Audio539153_TrackInfoError
implements Runnable {
    final Audio539153 audio;

    Audio539153_TrackInfoError(Audio539153 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio539153.DIALOG_PROGRESS);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
