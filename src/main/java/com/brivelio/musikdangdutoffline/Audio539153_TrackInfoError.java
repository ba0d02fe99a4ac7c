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
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
