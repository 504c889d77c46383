/*
 * Marks one key as downloaded at a given path in a cache file, then writes that file and sends a
 * local broadcast ending in SAVED or ERROR. It uses the map registered under the file name when
 * there is one, otherwise the file's own contents. It runs as a foreground service with the shared
 * cache notification. The broadcast carries every extra of the request, so receivers can match it
 * to their download.
 */
package com.selratro.rohani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.selratro.rohani.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY is cached at PATH
 * in AUDIO_CACHE_FILENAME. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.cacheFileNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if (intent == null || !"com.selratro.rohani.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String fileName = intent.getStringExtra("com.selratro.rohani.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.selratro.rohani.extra.KEY");
        String path = intent.getStringExtra("com.selratro.rohani.extra.PATH");
        String result = "SAVED";
        try {
            // The registered map if there is one, else the file's entries, else a new map.
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // With no registered map and no file, the map starts empty, so the written file
                // holds only this entry.
                if (file.isFile()) map.read(file);
            }
            // Each setter goes through itemFor, so a key new to the map is added and can evict the
            // eldest entry, deleting its file.
            map.setFilePath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheStatus.DOWNLOADED);
            // When the map is the registered one, it has already changed in memory before this
            // write, and the write overwrites the file in every case.
            map.write(file);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent done = new Intent("com.selratro.rohani.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
