/*
 * IntentService that reads a JSON cache index from the app's private files, parses it with
 * AudioCacheMap.fromJson and registers it under its filename with AudioCacheService. Each request
 * ends with a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast
 * carries back the filename and the MERGE_AND_DELETE flag the caller passed, so the receiver can
 * decide what to do with the registered map.
 */
package com.brivelio.musikdangdutoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a saved cache index from the files dir and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the whole file in 8192-byte chunks and decodes it as UTF-8; the loop stops when read
     * returns 0 or -1. AudioCacheUpdater reuses this.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return AudioCacheMap.fromJson(out.toString("UTF-8"));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.brivelio.musikdangdutoffline.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            // A missing file is reported rather than thrown, so an index that was never written
            // gives FILE_NOT_FOUND, not ERROR.
            if (!getFileStreamPath(filename).exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheService.registerCacheMap(filename, read(this, filename));
                result = "LOADED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.brivelio.musikdangdutoffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brivelio.musikdangdutoffline.extra.FILENAME", filename);
        broadcast.putExtra("com.brivelio.musikdangdutoffline.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
