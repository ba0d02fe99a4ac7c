/*
 * Foreground IntentService for the SET_DOWNLOADED action. It records a key's file path, sets it
 * pinned and DOWNLOADED in a named cache index, and writes the index back with
 * AudioCacheSaver.write. It works on the map registered with AudioCacheService when there is one,
 * else on the saved file, else on an empty map. The result goes out as a local broadcast ending in
 * SAVED or ERROR. Other actions do nothing but still leave the foreground.
 */
package com.brivelio.musikdangdutoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.brivelio.musikdangdutoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.KEY");
            String path = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.PATH");
            String result;
            try {
                // the registered map is the newest copy; otherwise the saved file, or a new index
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);
                }
                // setStatus also notifies the map's status listener, and a map read from file or
                // newly made has none.
                map.setFilePath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // A map read from file is written back but not registered with AudioCacheService
                // here.
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }

            // the incoming extras carry KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
            Intent broadcast = new Intent("com.brivelio.musikdangdutoffline.AudioCacheUpdater.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // putExtras copies every extra of the request, including AUDIO_CACHE_FILENAME, so
            // receivers can tell which index and key the result is for.
            broadcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
