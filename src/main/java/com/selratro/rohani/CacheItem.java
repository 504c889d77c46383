/*
 * A mutable record for one cached track. AudioCacheMap reads and writes its public fields directly
 * under its own lock. A new item has an empty path, is not cached, has status READY and has
 * progress 0.
 */
package com.selratro.rohani;

/**
 * One entry of an AudioCacheMap: where the track is stored, whether the file is there, and how
 * far its download has got.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String filePath = "";
    public boolean cached;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    /**
     * The item answered for a URI the cache does not hold.
     */
    public static CacheItem empty() {
        // Returns a new object each time, so a caller can change it without affecting any other
        // caller.
        return new CacheItem();
    }
}
