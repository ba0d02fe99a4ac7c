/*
 * Static helpers for titles: getDefaultColor returns the app_name string resource id, and getTitle
 * turns such an id into text through the given context.
 */
package com.brivelio.musikdangdutoffline;

import android.content.Context;

public final class AppTitles {
    private AppTitles() {
    }

    // Despite the name, the key of the app title: its string resource id.
    public static int getDefaultColor(Context context) {
        return R.string.app_name;
    }

    public static String getTitle(Context context, int key) {
        return context.getString(key);
    }
}
