package com.brivelio.musikdangdutoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

// Stands in for the ads service, which cannot be had here: there are no ads, so the ad area is
// hidden.
public final class AdManager {
    private AdManager() {
    }

    public static void attach(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }
}
