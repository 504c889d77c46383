/*
 * Callback through which a change in a cache file's status is reported.
 */
package com.selratro.rohani;

import com.selratro.rohani.CacheItem.CacheStatus;

public interface StatusListener {
    void onStatusChanged(String fileName, CacheStatus status);
}
