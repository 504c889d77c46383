/*
 * Declares the operations a bound caller uses on the audio cache: reading a track's entry and file
 * location, updating its progress, merge flag and status, and asking for downloads or deletions.
 * Every method names a track by the URI it is cached under, so one string keys all reads and
 * writes.
 */
package com.selratro.rohani;

import android.app.PendingIntent;

import com.selratro.rohani.CacheItem.CacheStatus;

/**
 * What AudioCacheService offers a bound caller. Each fileName is the URI a track is cached under.
 */
public interface AudioCacheApi {
    String getCacheDirectory();

    CacheItem getItem(String fileName);

    void setProgress(String fileName, int progress);

    void setMerged(String fileName, boolean fileMergedAndUpdated);

    void setProgressWithStatus(String fileName, int progress, CacheStatus status);

    void setStatus(String fileName, CacheStatus status);

    boolean hasEntry(String fileName);

    boolean isCached(String fileName);

    String getFilePath(String fileName);

    String getFileName(String fileName);

    boolean enqueueDownload(String fromUri);

    boolean startDownload(String fromUri, boolean force, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fileName);
}
