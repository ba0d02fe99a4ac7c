package com.brivelio.musikdangdutoffline;

import android.widget.Toast;

final class Audio539153$19
implements Runnable {
    final Audio539153 this$0;

    Audio539153$19(Audio539153 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
