/*
 * Declares only the listener that AudioCacheMap calls after a status change, outside its lock.
 */
package com.norvotec.app;

/**
 * A service that keeps a cache of items and reports their status changes.
 */
public interface CacheService {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
