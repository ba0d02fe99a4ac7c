/*
 * Keeps an in-memory AudioCacheMap for the current cache file and coordinates separate services
 * that download audio files and load, save and update cache files. Those services report back
 * through local broadcasts, which the inner receivers turn into item status changes and the
 * service's own broadcasts. The state they share works in three groups. The name fields (current,
 * saving, loading, pending) keep loads and saves of one file from overlapping. The download count
 * and pending set hold the foreground notification while downloads run. Timestamps decide whether
 * a save is needed. onCreate must run before any broadcast is sent, since it sets the broadcast
 * manager and registers the receivers.
 */
package com.brivelio.musikdangdutoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service for managing the audio cache.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Static registry of maps keyed by cache filename, created lazily on the first registration
     * and null before that. It outlives any one service instance. The saver is handed only a
     * filename, so the map it should save is put here under that name just before the saver
     * starts.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file whose map is cacheMap; empty until a file is set. Downloads are
     * tagged with it, and later broadcasts are compared with it to decide whether they still
     * belong to the current file.
     */
    private String currentFilename = "";
    /**
     * Set to the current time on every status change, merge and regular load; hasChangedSinceSave
     * compares it with savedAtMillis.
     */
    private long changedAtMillis;
    /**
     * Set only when the saver reports SAVED, and set to the time that save began, not the time it
     * ended.
     */
    private long savedAtMillis;
    /**
     * Time at which the running save started. Example: a save starts at 1000 and an item changes
     * at 1500. SAVED then sets savedAtMillis to 1000, and 1500 > 1000 keeps the cache marked as
     * changed.
     */
    private long savingAtMillis;
    /**
     * File currently being saved, or empty. A second save of the same name is dropped while this
     * is set, and saver broadcasts naming any other file are ignored.
     */
    private String savingFilename;
    /**
     * File currently being loaded by a regular load, or empty. It blocks a second load of that
     * name and filters loader CANCELLED, FILE_NOT_FOUND and ERROR broadcasts.
     */
    private String loadingFilename;
    /**
     * A load waiting for the running save to finish. Whichever saver result ends that save starts
     * this load and clears the field.
     */
    private String pendingFilename = "";
    /**
     * Number of download requests holding the foreground notification. It goes up in startDownload
     * and down on each finish, cancel or error, and is clamped at zero. Reaching zero saves the
     * map if it changed and removes the notification.
     */
    private int activeDownloads;
    /**
     * Source URIs of downloads started but not yet finished. The set is reset to null whenever it
     * empties, so every use checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same
     * notification that startForeground showed.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Given to every map this service makes current. On success it broadcasts DELETED; on failure
     * it broadcasts ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeleteResultListener deleteCallback = (cacheKey, filePath, result) -> {
        if (result) {
            broadcastDeleted(cacheKey, filePath);
        } else {
            broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Map for currentFilename. setCurrentCache and the merge path replace it, and onDestroy sets
     * it to null, so every controller method checks for null and returns a default.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * When set, receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener controllerListener;

    /**
     * Attached to the current map. Stamping changedAtMillis here makes hasChangedSinceSave true,
     * so the next saveIfChanged writes the change. The broadcast carries the status as its enum
     * name plus the item key.
     */
    private StatusListener statusListener = (cacheKey, status) -> {
        changedAtMillis = System.currentTimeMillis();

        // broadcast intent
        Intent intent = new Intent();
        intent.setAction("com.brivelio.musikdangdutoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivelio.musikdangdutoffline.extra.STATUS", status.name());
        intent.putExtra("com.brivelio.musikdangdutoffline.extra.FILE", cacheKey);
        this.broadcastManager.sendBroadcast(intent);

        // send back to controller
        if (controllerListener != null) controllerListener.onStatusChanged(cacheKey, status);
    };

    /**
     * Adds or replaces the map for a filename; a null map removes that entry instead. A null or
     * empty filename is ignored entirely, and the registry is not created in that case either.
     */
    public static void registerCacheMap(String cacheFile, AudioCacheMap map) {
        if (cacheFile != null && cacheFile.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(cacheFile, map);
                } else {
                    cacheMaps.remove(cacheFile);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String cacheFile) {
        if (cacheFile != null && cacheFile.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(cacheFile);
        }
        return null;
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on only if it is tagged with
     * currentFilename or its source URI is already a key in the current map; broadcasts about
     * other keys are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent;

            // determine if this is a download for the current audio file
            String file = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.AUDIO_CACHE_FILENAME");
            // False when the download was started while another file was current, which is what
            // later routes a finished download to the background updater.
            isCurrent = file != null && file.equals(currentFilename);
            if ("com.brivelio.musikdangdutoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // download has started
                String fromUri = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String filePath = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Tracks the download even if startDownload did not start it; the set
                        // keeps a single copy of a key that is added twice.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, filePath);
                    }
                }
            } else if ("com.brivelio.musikdangdutoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // download has finished
                String fromUri = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String filePath = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.TO_PATH");
                        // Marks the item cached before setting DOWNLOADED, so the item is flagged
                        // as cached by the time its status changes.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // start playing, if specified
                        if (intent.getBooleanExtra("com.brivelio.musikdangdutoffline.extra.AUTOPLAY", false)) {
                            // A cancelled PendingIntent is ignored, so the item stays marked
                            // downloaded without playing.
                            PendingIntent playIntent = intent.getParcelableExtra("com.brivelio.musikdangdutoffline.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // handle pending downloads
                        boolean decrement = isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);
                        // The count only drops for downloads this service counted. Hitting zero
                        // triggers a save of changed data and removes the notification; the clamp
                        // keeps extra decrements from going below zero.
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the current map also had the key. In that case both the
                    // current map and the tagged file's cache are updated.
                    if (!isCurrent) {
                        // not for current file, so pass to background updater
                        String filePath = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.TO_PATH");
                        // Requires a tagged file name, a source URI and a target path; a download
                        // missing any of them is not forwarded.
                        if (file != null && !file.isEmpty() && fromUri != null && !fromUri.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent serviceIntent = new Intent("com.brivelio.musikdangdutoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all downloader extras, including the autoplay ones the
                                // updater receiver reads, and then sets the file, key and path
                                // under the updater's own extra names.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.brivelio.musikdangdutoffline.extra.AUDIO_CACHE_FILENAME", file);
                            serviceIntent.putExtra("com.brivelio.musikdangdutoffline.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.brivelio.musikdangdutoffline.extra.PATH", filePath);

                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.brivelio.musikdangdutoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // download in progress -- update the notification

                String fromUri = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        // Byte counts are cast to int for setProgress. Both default to 0 when the
                        // downloader omits them.
                        long progress = intent.getLongExtra("com.brivelio.musikdangdutoffline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.brivelio.musikdangdutoffline.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.TO_PATH");
                        String fileName = "";
                        if (filePath != null) {
                            fileName = filePath;
                            // Keeps the part after the last '/', or after the last '\' if there is
                            // no '/'. Example: "/data/cache/a.mp3" gives "a.mp3"; a path with
                            // neither separator is shown whole.
                            int slash = fileName.lastIndexOf('/');
                            if (slash < 0) {
                                slash = fileName.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                ++slash;
                                fileName = fileName.substring(slash);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification
                        // itself shows the progress.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.brivelio.musikdangdutoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // download has been cancelled

                String fromUri = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // Only downloads counted by this service release the notification. A
                        // cancel for a key merely present in the map changes its status and
                        // nothing else.
                        if (isCurrent || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.brivelio.musikdangdutoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                // download has failed

                String fromUri = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // A message from the downloader is sent in the FILE extra of the ERROR
                        // broadcast. Without one, broadcastError sends ERROR with an empty FILE.
                        String error = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.brivelio.musikdangdutoffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.brivelio.musikdangdutoffline.extra.FILE", error);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // Same release rule as for cancels. The key is removed after the check
                        // here, since nothing later needs it.
                        if (isCurrent || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only a result naming savingFilename is acted on. Every
     * outcome clears savingFilename so that file can be saved again, and starts any load that was
     * waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brivelio.musikdangdutoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // cache was saved
                String filename = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // hasChangedSinceSave compares against the time the save began, so a change
                    // made while it ran is saved again.
                    savedAtMillis = savingAtMillis;

                    // broadcast saved intent
                    Intent saverIntent = new Intent();
                    saverIntent.setAction("com.brivelio.musikdangdutoffline.AudioCache.broadcast.SAVED");
                    saverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saverIntent.putExtra("com.brivelio.musikdangdutoffline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saverIntent);
                    // Clearing this lets saveInBackground accept this filename again.
                    savingFilename = "";
                    // start pending load, if any
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // startLoader already clears pendingFilename when it matches; it is
                        // cleared again here to cover a load that startLoader skipped because that
                        // file was already loading.
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.brivelio.musikdangdutoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // cache saving was cancelled
                String filename = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // savedAtMillis is left alone, so the cache still counts as changed and the
                    // next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.brivelio.musikdangdutoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // cache saving has failed
                String filename = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // As with a cancel, savedAtMillis is unchanged and a later saveIfChanged
                    // retries.
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of load. A regular load is for the current
     * file. A merge-and-delete load, started by requestLoad, folds another cache file into the
     * current one and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brivelio.musikdangdutoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // cache was loaded
                String filename = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.brivelio.musikdangdutoffline.extra.MERGE_AND_DELETE", false)) {
                        // this was a request to load and merge into current cache, then delete from file system

                        boolean deleted = false;

                        // make sure this isn't the current file
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // try to get the map for the filename
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                // The loaded map is about to become current, so it takes over this
                                // service's delete and status listeners.
                                map.deleteListener = deleteCallback;
                                map.statusListener = statusListener;
                                // if already set we don't need to merge
                                if (map != cacheMap && cacheMap != null) {
                                    // The current map is passed to merge on the loaded map, and
                                    // the loaded map then replaces it as the current map.
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // The merged map is registered under the current name, so later
                                // saves write it to the current file.
                                AudioCacheService.registerCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted on a background task, and
                                // the result is ignored.
                                File deleteFile = getFileStreamPath(filename);
                                final String absolutePath = deleteFile.getAbsolutePath();
                                // there is no need to know the callback result here
                                if (deleteFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(result -> {
                                    });
                                    deleteTask.execute(absolutePath);
                                }
                                deleted = true;

                                // record that it isn't found, so we don't hit it again unnecessarily
                                markFileNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }

                        if (deleted) {
                            // Stamping a change makes the merged content count as unsaved, so it
                            // gets written under the current name.
                            changedAtMillis = System.currentTimeMillis();
                            // broadcast loaded intent
                            broadcastLoaded(filename);
                        }
                    } else {
                        // regular load -- not for merge and delete
                        if (filename.equals(currentFilename)) {
                            // Makes the map now registered under this name current, merging in the
                            // entries the previous current map held.
                            setCurrentCache(filename, true);
                            // we may have started loading this file while saving another
                            // so we might have a pending file at this point
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            changedAtMillis = System.currentTimeMillis();

                            // broadcast loaded intent
                            broadcastLoaded(filename);
                            // Cleared only on success, so the same file can be loaded again.
                            loadingFilename = "";
                        }
                    }
                }

            } else if ("com.brivelio.musikdangdutoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // cache loading was cancelled
                String filename = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.brivelio.musikdangdutoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // cache file does not exist

                String filename = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.FILENAME");
                // The merge flag is checked first. For merges, the name is marked whether or not
                // it matches loadingFilename, and requestLoad will not try it again.
                if (intent.getBooleanExtra("com.brivelio.musikdangdutoffline.extra.MERGE_AND_DELETE", false)) {
                    // this was a request to load and merge into current cache, then delete from file system
                    // it didn't exist so let's mark that it doesn't exist
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    // regular load request
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Only a regular load of the file being loaded reports an error and frees
                        // the name.
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.brivelio.musikdangdutoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // cache loading has failed
                String filename = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.FILENAME");
                // don't worry about the error if it was for merging into the cache
                if (!intent.getBooleanExtra("com.brivelio.musikdangdutoffline.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the AudioCacheUpdater, which records finished downloads that belong to
     * a cache file other than the current one. It releases the download count the same way the
     * downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brivelio.musikdangdutoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // cache was updated
                String key = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.PATH");
                    // start playing, if specified
                    if (intent.getBooleanExtra("com.brivelio.musikdangdutoffline.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.brivelio.musikdangdutoffline.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    if (isPendingDownload(key)) {
                        // isPendingDownload has just confirmed that pendingDownloads is not null.
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        broadcastDownloaded(key, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A download this service did not count is still announced, but the count
                        // is left alone.
                        broadcastDownloaded(key, filePath);
                    }
                }

            } else if ("com.brivelio.musikdangdutoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // cache update was cancelled
                String key = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update releases a counted download without a
                    // DOWNLOADED broadcast; the item's status in the current map is not touched.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.brivelio.musikdangdutoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // cache updating has failed
                String key = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receivers are created and registered in onCreate and set back to null in onDestroy, so being
     * non-null means registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate. All of this service's broadcasts and receivers go through it, so they stay
     * within the app process.
     */
    LocalBroadcastManager broadcastManager;

    private void saveIfChanged() {
        // Saves the current map under currentFilename. saveInBackground does nothing when that
        // name is empty or a save of it is already running; the change stays pending until the
        // next call.
        if (hasChangedSinceSave()) {
            long ts = System.currentTimeMillis();
            saveInBackground(currentFilename, cacheMap);
        }
    }

    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Writes the flag "notfound_" + filename into the private "AudioCacheService"
            // preferences that requestLoad reads. For "cacheB" the key is "notfound_cacheB". apply
            // writes to disk asynchronously.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    private void saveInBackground(String filename, AudioCacheMap map) {
        // Drops the request for an empty name, a null map, or a file already being saved. Starting
        // a save of a different file replaces savingFilename, so the receiver then ignores results
        // for the earlier save.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // Registering before the saver starts ensures the saver finds this exact map under the
            // filename it is given.
            registerCacheMap(filename, map);
            saverIntent.putExtra("com.brivelio.musikdangdutoffline.extra.FILENAME", filename);
            savingFilename = filename;
            // This start time becomes savedAtMillis on success, so changes made while the save
            // runs still count as unsaved.
            savingAtMillis = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    private void setCurrentCache(String filename, boolean mergeCurrent) {
        // With no map registered under the name, a new empty map is made current, registered under
        // it, and a load is started; mergeCurrent has no effect in that branch. With a registered
        // map, that map is reused and may absorb the previous current map.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // not previously loaded

            cacheMap = new AudioCacheMap(deleteCallback);
            // The new map is built with the delete callback and gets the status listener here, so
            // both listeners are set before it is registered or loaded.
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // found a cached copy -- use it

            map.deleteListener = deleteCallback;
            map.statusListener = statusListener;
            // Merging is skipped when the registered map already is the current one, which avoids
            // merging a map into itself.
            if (mergeCurrent && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set in both branches, so LOADED for this name is accepted by the loader receiver.
        currentFilename = filename;
    }

    /**
     * Determine whether the cache has been changed and not yet saved.
     *
     * @return {@code true} if the cache has changed since last saved, {@code false} if not.
     */
    private boolean hasChangedSinceSave() {
        // Both times start at 0, so a fresh service reports no change until a status change, merge
        // or load stamps changedAtMillis.
        return changedAtMillis > savedAtMillis;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel created in onCreate on Android O and later. Ongoing
            // and alert-once keep repeated progress updates from sounding or being swiped away.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                  .setContentTitle(getString(R.string.status_downloading))
                  .setCategory(NotificationCompat.CATEGORY_SERVICE)
                  .setSmallIcon(android.R.drawable.stat_sys_download)
                  .setTicker("")
                  .setOnlyAlertOnce(true)
                  .setOngoing(true)
                  .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String filename) {
        // Always saves the current map, whatever file name is given, so a SAVE_CACHE naming
        // another file writes the current map under that name.
        saveInBackground(filename, cacheMap);
    }

    private void addPendingDownload(String key) {
        // The set is created on first use. Adding a key already present leaves a single entry.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /* Broadcasts */

    final void broadcastError() {
        // Generic error with an empty FILE extra, used when no message or key is available.
        Intent intent = new Intent();
        intent.setAction("com.brivelio.musikdangdutoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivelio.musikdangdutoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void startLoader(String filename) {
        // Same guard as saving: empty names and a load of the file already loading are ignored.
        // The loader is started with startService, not as a foreground service.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.brivelio.musikdangdutoffline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);

            // A load that was waiting for a save is satisfied by this one, so it is not started a
            // second time.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    final void broadcastDownloaded(String key, String filePath) {
        // Announces a finished download with its source URI and local path.
        Intent intent = new Intent();
        intent.setAction("com.brivelio.musikdangdutoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivelio.musikdangdutoffline.extra.FROM_URI", key);
        intent.putExtra("com.brivelio.musikdangdutoffline.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String filePath) {
        // Announces that a download has started, with its source URI and target path.
        Intent intent = new Intent();
        intent.setAction("com.brivelio.musikdangdutoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivelio.musikdangdutoffline.extra.FROM_URI", key);
        intent.putExtra("com.brivelio.musikdangdutoffline.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filePath) {
        // Announces a removed cached file by source URI and path; sent from the delete callbacks.
        Intent intent = new Intent();
        intent.setAction("com.brivelio.musikdangdutoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivelio.musikdangdutoffline.extra.FROM_URI", key);
        intent.putExtra("com.brivelio.musikdangdutoffline.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        // Announces that a cache file finished loading or merging.
        Intent intent = new Intent();
        intent.setAction("com.brivelio.musikdangdutoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivelio.musikdangdutoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String cacheKey, String message) {
        // Error broadcast that carries both a readable message and the item key; the generic error
        // sends neither.
        Intent intent = new Intent();
        intent.setAction("com.brivelio.musikdangdutoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivelio.musikdangdutoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.brivelio.musikdangdutoffline.extra.FILE", cacheKey);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Announces that a save or load of the named file was cancelled.
        Intent intent = new Intent();
        intent.setAction("com.brivelio.musikdangdutoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivelio.musikdangdutoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /* Service Lifecycle */

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver runs or any broadcast is sent, since every broadcast
        // path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                  getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Field initializers run in order, so statusListener does not exist yet when cacheMap is
        // built; it is attached here. A null map or the EMPTY sentinel is replaced first.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only once while the service lives; the null checks stop a
        // repeat registration.
        if (downloaderReceiver == null) {
            // register for download events
            IntentFilter filter = new IntentFilter("com.brivelio.musikdangdutoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brivelio.musikdangdutoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brivelio.musikdangdutoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brivelio.musikdangdutoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brivelio.musikdangdutoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // check for audio cache save complete
            IntentFilter filter = new IntentFilter("com.brivelio.musikdangdutoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brivelio.musikdangdutoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brivelio.musikdangdutoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Fields start as null; resetting to empty gives a fresh service no save in
                // progress, so no saver result matches.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // check for audio cache load complete
            IntentFilter filter = new IntentFilter("com.brivelio.musikdangdutoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brivelio.musikdangdutoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brivelio.musikdangdutoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brivelio.musikdangdutoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is treated as running when the service starts.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // check for audio cache update complete
            IntentFilter filter = new IntentFilter("com.brivelio.musikdangdutoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brivelio.musikdangdutoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brivelio.musikdangdutoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            // Receivers are unregistered before the final save, so results from that save and any
            // running load are not handled by this instance.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename first keeps a save still running for the current file from
            // blocking the final saveIfChanged below.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cacheMap != null) {
            // The map stays in the static registry after the service is gone, so its listeners are
            // detached to stop callbacks into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here on, controller methods return their defaults.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond keeping the service started. START_NOT_STICKY means
        // the system does not recreate the service after killing it unless intents are still
        // pending.
        if (action.equals("com.brivelio.musikdangdutoffline.AudioCache.action.START")) {
        } else if (action.equals("com.brivelio.musikdangdutoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.FILENAME");
            // An empty FILENAME falls back to the current file; if both are empty,
            // saveInBackground ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // save only if changed, when requested
            boolean onlyIfChanged = intent.getBooleanExtra("com.brivelio.musikdangdutoffline.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when nothing changed since the last successful save;
            // without it the current map is saved regardless.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.brivelio.musikdangdutoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // A regular load: the loader receiver acts on LOADED only if this name is still
            // currentFilename.
            startLoader(filename);
        } else if (action.equals("com.brivelio.musikdangdutoffline.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.brivelio.musikdangdutoffline.AudioCache.action.DOWNLOAD")) {
            // download and cache file
            String fromUri = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.FROM_URI");
            // Extras are passed straight to startDownload. A missing FROM_URI gives null there, so
            // nothing is started.
            boolean overwrite = intent.getBooleanExtra("com.brivelio.musikdangdutoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brivelio.musikdangdutoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brivelio.musikdangdutoffline.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.brivelio.musikdangdutoffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.brivelio.musikdangdutoffline.extra.FROM_URI");
            // Deletes the cached file for this source URI, if the current map marks it as cached.
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, through which clients reach the
        // controller methods.
        return new ServiceBinder<>(this);
    }

    /* AudioCacheController Implementation */

    @Override
    public final CacheItem getCacheItem(String cacheKey) {
        if (cacheMap != null) {
            // Lookups read the current map; after onDestroy they return an empty item, false, or
            // an empty path.
            return cacheMap.getItem(cacheKey);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String cacheKey) {
        if (cacheMap != null) {
            return cacheMap.hasItem(cacheKey);
        }
        return false;
    }

    @Override
    public final boolean isQueued(String cacheKey) {
        if (cacheMap != null) {
            // Reports the map's cached flag for the key.
            return cacheMap.isCached(cacheKey);
        }
        return false;
    }

    @Override
    public final String getFilePath(String cacheKey) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(cacheKey);
        }
        return "";
    }

    @Override
    public final void requestLoad(String cacheFile) {
        // only request the load if we haven't previously marked it as not found
        if (cacheFile.length() > 0) {
            boolean notFound = false;
            if (cacheFile != null && cacheFile.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + cacheFile, false);
                }
            }

            // The loader is started directly, without touching loadingFilename, so a merge load
            // does not block a regular load and is not filtered by its name.
            if (!notFound && !cacheFile.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.brivelio.musikdangdutoffline.extra.FILENAME", cacheFile);
                loaderIntent.putExtra("com.brivelio.musikdangdutoffline.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    @Override
    public final void switchCurrentFile(String cacheFile) {
        // The same file does nothing. When no file was current, the file is adopted with a merge,
        // so entries gathered before any file was set carry over. Otherwise the old file is saved
        // and the new one is switched to without merging.
        if (cacheFile.length() > 0) {
            if (cacheMap != null) {
                if (cacheFile.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentCache(cacheFile, true);
                    return;
                }
                // save current
                registerCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            // Also reached when cacheMap is null after onDestroy: no save is made and the new
            // file's map becomes current.
            setCurrentCache(cacheFile, false);
        }
    }

    private boolean isPendingDownload(String key) {
        // False for a null key or an empty set, without touching the set.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                                       PendingIntent autoplayIntent) {
        // download already pending
        if (isPendingDownload(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
              .setContentText("")
              .build();

        // The count goes up before startForeground, and every exit that starts no download gives
        // it back. Only a started download keeps it until a finish, cancel or error broadcast.
        activeDownloads++;

        // Shows the download notification at once, using the same id that progress updates later
        // change.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // When the file exists, the item is set to READY and ALREADY_IN_CACHE is sent with its
            // path. When it is missing despite the cached flag, the request goes on to download it
            // again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String cacheFilename = cacheMap.getFilePath(fromUri);
                // make sure the file actually exists before broadcasting already in cache
                if (new File(cacheFilename).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.brivelio.musikdangdutoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.brivelio.musikdangdutoffline.extra.FROM_URI", fromUri);
                    intent.putExtra("com.brivelio.musikdangdutoffline.extra.TO_PATH", cacheFilename);
                    broadcastManager.sendBroadcast(intent);

                    // Nothing is downloaded, so this request gives its hold on the notification back.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // Without a network nothing is queued; the request falls through to give its count
            // back and returns false.
            if (NetworkUtils.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // make sure the cache directory exists
                File cacheDir = new File(cacheMap.getCacheDirectory());
                // The mkdirs result is not checked; a directory that cannot be made shows up as a
                // download error from the downloader.
                cacheDir.mkdirs();

                // generate the target file for caching
                String savePath = cacheMap.generateFilePath(fromUri);
                cacheMap.setFilePath(fromUri, savePath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.brivelio.musikdangdutoffline.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.brivelio.musikdangdutoffline.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.brivelio.musikdangdutoffline.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.brivelio.musikdangdutoffline.extra.AUTOPLAY", autoplay);
                // Tags the download with the file current now; after a switch, the receivers use
                // this tag to send the result to the background updater.
                downloadIntent.putExtra("com.brivelio.musikdangdutoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.brivelio.musikdangdutoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.brivelio.musikdangdutoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.brivelio.musikdangdutoffline.extra.OVERWRITE", overwrite);

                // reject HTML responses
                ArrayList<String> unacceptable = new ArrayList<>();
                // Declares text/html an unacceptable response type for this download.
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.brivelio.musikdangdutoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(downloadIntent);
                // Marked pending after the downloader starts; the DOWNLOADING broadcast adds it
                // again without duplicating it.
                addPendingDownload(fromUri);

                return true;
            }
        }

        // Not started, so this request gives its hold on the notification back.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    @Override
    public final boolean queueDownload(String fromUri) {
        // Queues a plain download: an existing cached file is kept and nothing plays when it
        // arrives.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast
        // then updates the status and releases the download count through the downloader receiver.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                // send cancel via intent service
                Intent intent = new Intent("com.brivelio.musikdangdutoffline.FileDownloader.action.CANCEL", null, getApplicationContext(),
                      FileDownloader.class);
                intent.putExtra("com.brivelio.musikdangdutoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.brivelio.musikdangdutoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.brivelio.musikdangdutoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(String fromUri) {
        // Returns true for any item the map marks cached, including one with an empty path, and
        // false otherwise.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File deleteFile = new File(path);
                // An existing file is deleted on a background task, and the map is updated only
                // when the delete finishes. A missing file is just marked not cached and READY at
                // once, with no DELETED broadcast.
                if (deleteFile.exists()) {
                    // Runs when the delete finishes and marks the map the item was deleted from,
                    // which outlives this service if it is destroyed in the meantime.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask deleteTask = new FileDeleteTask(result -> {
                        // Success clears the cached flag, sets READY and broadcasts DELETED;
                        // failure leaves the map as it was and broadcasts the error message.
                        if (result) {
                            map.setCached(fromUri, false);
                            map.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,
                                  path));
                        }
                    });
                    deleteTask.execute(path);
                    return true;
                }
                // Reached when the path names no existing file: only the map's record is reset.
                cacheMap.setCached(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    @Override
    public final void setItemState(String cacheKey, CacheItem.Status state) {
        // Direct setters on the current map; after onDestroy they are ignored.
        if (cacheMap != null) {
            cacheMap.setStatus(cacheKey, state);
        }
    }

    @Override
    public final void setItemFlag(String cacheKey, boolean flag) {
        if (cacheMap != null) {
            // Sets the item's cached flag directly, with no file deleted or downloaded.
            cacheMap.setCached(cacheKey, flag);
        }
    }

    @Override
    public final void setItemProgress(String cacheKey, int progress) {
        if (cacheMap != null) {
            // Stores the item's progress value as given.
            cacheMap.setProgress(cacheKey, progress);
        }
    }
}
