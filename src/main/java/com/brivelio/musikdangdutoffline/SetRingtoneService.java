/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and sound type from extras, then calls copyToStorage. copyToStorage picks the
 * public folder for the type, builds the MediaStore row and writes the bytes with copy. On API 29
 * and later it writes through a content URI; on older releases it writes a File and inserts a row
 * with its path. Every intent ends in exactly one local broadcast: RINGTONE_SET on success, ERROR
 * otherwise.
 */
package com.brivelio.musikdangdutoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset, or a URL) into the public Ringtones, Notifications or Alarms folder,
 * adds it to the MediaStore and makes it the default sound of RINGTONE_TYPE (a RingtoneManager
 * type: 1 ringtone, 2 notification, 4 alarm).
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.brivelio.musikdangdutoffline.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the error action and changes only after the default sound is set, so every
        // early exit or exception reports ERROR.
        String action = BROADCAST_ERROR;
        try {
            if (item != null && item.uri != null) {
                Uri uri = copyToStorage(item, folder, type);
                // A null URI means the MediaStore insert failed, so no default is set.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    action = BROADCAST_RINGTONE_SET;
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    // From API 29 the shared folders are written through the MediaStore only.
    private Uri copyToStorage(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Any type other than notification or alarm falls back to the Ringtones folder.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        // The file name is the last segment of the item's URI, e.g. "songs/a.mp3" gives "a.mp3"; a
        // URI without a path gives "sound".
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null) {
            name = "sound";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Only the flag matching the requested type is true, so the sound shows up in that one
        // system picker.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            // If the insert returns null, nothing is copied and null goes back to the caller.
            Uri uri = getContentResolver().insert(table, values);
            if (uri != null) {
                copy(item, folder, getContentResolver().openOutputStream(uri));
            }
            return uri;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The folder is created when missing; failure raises IOException, which ends as the error
        // broadcast.
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            throw new IOException("No external storage folder " + directory);
        }
        // A file of the same name in the folder is overwritten.
        File file = new File(dir, name);
        copy(item, folder, new FileOutputStream(file));
        // A row left from an earlier copy of the same file is replaced.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return getContentResolver().insert(table, values);
    }

    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        InputStream in;
        // Asset path joining: folder "music" and uri "a.mp3" open "music/a.mp3"; with a null or
        // empty folder, the uri alone is used.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        } else {
            URLConnection connection = new URL(item.uri).openConnection();
            // Both timeouts are 15 seconds, so a stalled download fails instead of blocking the
            // worker thread.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            in = connection.getInputStream();
        }
        // Both streams are closed here, even when reading or writing fails, so callers pass
        // ownership of out.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
        }
    }
}
