package com.brivelio.musikdangdutoffline;

/**
 * Receives a cache entry's key together with its new CacheItem status.
 */
public interface StatusListener {
    void onStatusChanged(String cacheKey, CacheItem.Status status);
}
