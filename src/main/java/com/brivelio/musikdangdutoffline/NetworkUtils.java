/*
 * Static connectivity checks built on the active network that ConnectivityManager reports. init
 * must come first with any context, from which the application context is kept.
 */
package com.brivelio.musikdangdutoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private static Context appContext;

    private NetworkUtils() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        // Before init every check answers false.
        if (appContext == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        // A network that exists but is not yet connected does not count.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // Only Wi-Fi counts; mobile, Ethernet and other types return false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // The app has no setting that forbids downloads over mobile data, so any connection will do.
    public static boolean isMobileDataAllowed() {
        return isAvailable();
    }
}
