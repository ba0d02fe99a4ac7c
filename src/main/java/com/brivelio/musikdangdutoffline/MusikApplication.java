/*
 * Initialises the network helper and the cache map once, when the process starts.
 */
package com.brivelio.musikdangdutoffline;

import android.app.Application;

public class MusikApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
        AudioCacheMap.init(this);
    }
}
