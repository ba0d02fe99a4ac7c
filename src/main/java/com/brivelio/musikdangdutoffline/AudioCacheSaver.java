/*
 * Foreground IntentService that writes the AudioCacheMap registered for a filename to the app's
 * private files as JSON. It announces the outcome with a local broadcast ending in SAVED or ERROR
 * that carries the filename. onStartCommand moves the service to the foreground before
 * IntentService queues the intent, and onHandleIntent removes the notification when it is done.
 * The static write and startForeground helpers are shared with AudioCacheUpdater.
 */
package com.brivelio.musikdangdutoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a registered cache index into the files dir. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's id 2, so the two services' notifications do not replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Synchronized so the saver and the updater never write a file at the same time.
     */
    static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built in full before the file is opened, because MODE_PRIVATE truncates the
        // file; a toJson failure therefore leaves the old file intact.
        byte[] data = map.toJson().getBytes("UTF-8");
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }

    /**
     * Started with startForegroundService, the saver and the updater go to the foreground at once.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // A filename with no registered map is reported as ERROR without touching the file.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.brivelio.musikdangdutoffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brivelio.musikdangdutoffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Runs after each intent; a later request goes to the foreground again through
        // onStartCommand.
        stopForeground(true);
    }
}
