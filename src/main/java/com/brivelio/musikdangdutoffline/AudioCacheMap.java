/*
 * Index from a track URI to its CacheItem (pinned flag, file path, status, progress), used by the
 * background loader, saver and updater. Writers go through item(), which creates an entry on first
 * use. Readers get the empty entry for unknown keys, so a lookup never adds entries. The index
 * round-trips through toJson and fromJson, and merge folds in another map without overwriting.
 * Download file names come from the source URI, under an audio folder in the cache root chosen by
 * init.
 */
package com.brivelio.musikdangdutoffline;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * In-memory cache index: track URI to CacheItem. The saver reads it on its own thread, so every
 * access holds the map's lock.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String cacheKey, String filePath, boolean result);
    }

    /**
     * A single static instance, so anything written to it is seen by everyone who holds it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Folder that holds the cache folder; set once by MusikApplication.
     */
    private static File cacheRoot;

    DeleteResultListener deleteListener;
    /**
     * setStatus reads this once into a local, so the field changing between the null check and the
     * call cannot cause a null call.
     */
    StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * getExternalCacheDir returns null when external storage is unavailable, and the internal
     * cache dir is used then. Must run before getCacheDirectory or generateFilePath, which
     * otherwise build paths from a null root.
     */
    static void init(Context context) {
        cacheRoot = context.getExternalCacheDir();
        if (cacheRoot == null) {
            cacheRoot = context.getCacheDir();
        }
    }

    /**
     * The entry for the key, created when missing; callers hold the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A missing key gives the shared empty entry.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // getStatus, isCached and getFilePath read through this, so unknown keys give the empty
        // entry's values.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The lock is released before the listener runs, so a listener never runs under the map's
     * lock. Listeners are told even when the status did not change.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).state = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * Unlike setProgress, this setter and setFilePath create the entry when it is missing.
     */
    public synchronized void setCached(String key, boolean cached) {
        item(key).pinned = cached;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).pinned;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    /**
     * Only an existing entry keeps a playback position.
     */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * The file is named after the URL's last path segment, prefixed with the URL's hash so that
     * different URLs ending in the same name keep separate files.
     */
    public String generateFilePath(String fromUri) {
        // Uri decodes the segment, so a path ending in /Lagu%20Satu.mp3 gives "Lagu Satu.mp3",
        // which the replace turns into "Lagu_Satu.mp3". A URL whose path has no segments falls
        // back to "audio". toHexString prints a negative hash unsigned, e.g. -1 becomes ffffffff.
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = Integer.toHexString(fromUri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    public String getCacheDirectory() {
        return new File(cacheRoot, "audio").getAbsolutePath();
    }

    /**
     * Copies the other map's entries for keys this map lacks; entries this map has are kept.
     */
    public void merge(AudioCacheMap other) {
        // Copies are taken under the other map's lock and inserted under this map's lock, so the
        // two locks are never held together and opposite merges cannot deadlock. The maps also end
        // up sharing no CacheItem objects.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                CacheItem from = e.getValue();
                CacheItem copy = new CacheItem();
                copy.pinned = from.pinned;
                copy.filePath = from.filePath;
                copy.state = from.state;
                copy.progress = from.progress;
                copies.put(e.getKey(), copy);
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                if (!items.containsKey(e.getKey())) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /**
     * The saved form: one JSON object per key.
     */
    synchronized String toJson() throws JSONException {
        // A null filePath is dropped by JSONObject.put, so after fromJson it reads back as an
        // empty string.
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject o = new JSONObject();
            o.put("pinned", item.pinned);
            o.put("filePath", item.filePath);
            o.put("state", item.state.name());
            o.put("progress", item.progress);
            json.put(e.getKey(), o);
        }
        return json.toString();
    }

    /**
     * Missing fields fall back to pinned false, an empty filePath, state NONE and progress 0. A
     * key whose value is not an object throws JSONException. The returned map has no listeners.
     */
    static AudioCacheMap fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.pinned = o.optBoolean("pinned");
            item.filePath = o.optString("filePath");
            item.state = CacheItem.Status.valueOf(o.optString("state", CacheItem.Status.NONE.name()));
            item.progress = o.optInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
