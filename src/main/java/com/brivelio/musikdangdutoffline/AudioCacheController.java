/*
 * Contract for the audio cache, keyed by string. It covers looking up an item, its presence, queue
 * state and file path; loading or switching the cache file; starting, queueing, cancelling and
 * deleting downloads by source URI; and setting an item's state, flag and progress.
 */
package com.brivelio.musikdangdutoffline;

import android.app.PendingIntent;

public interface AudioCacheController {
    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isQueued(String key);

    String getFilePath(String key);

    void requestLoad(String cacheFile);

    void switchCurrentFile(String cacheFile);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    void setItemState(String key, CacheItem.Status state);

    void setItemFlag(String key, boolean flag);

    void setItemProgress(String key, int progress);
}
