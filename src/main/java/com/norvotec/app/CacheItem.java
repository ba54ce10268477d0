/*
 * A plain mutable holder. AudioCacheMap hands out copies made with the copy constructor, so
 * callers never change the map's own items.
 */
package com.norvotec.app;

/**
 * One cached URL: the name of its file in the cache folder, whether that file is there, the
 * download progress and the status.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public boolean exists;
    public int progress;
    public Status status = Status.READY;

    CacheItem() {
    }

    CacheItem(CacheItem item) {
        fileName = item.fileName;
        exists = item.exists;
        progress = item.progress;
        status = item.status;
    }

    /**
     * Stands for no item: no file name, no file, READY.
     */
    public static CacheItem empty() {
        // Returns a new object on each call, so changing it affects no other caller.
        return new CacheItem();
    }
}
