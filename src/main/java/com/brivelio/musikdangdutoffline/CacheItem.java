/*
 * A mutable record of one track's cache state: whether it is pinned, its file path, its status and
 * its download progress.
 */
package com.brivelio.musikdangdutoffline;

/**
 * One cache entry, keyed by the track URI in AudioCacheMap.
 */
public class CacheItem {

    /**
     * READY (set by the service) and NONE (set by the screens) both mean idle.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * empty() always returns this one shared object.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The map's "cached" flag.
     */
    public boolean pinned;
    public String filePath = "";
    public Status state = Status.NONE;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
