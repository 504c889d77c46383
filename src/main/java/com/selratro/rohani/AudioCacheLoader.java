/*
 * Loads a cache file from the app's private files into a new AudioCacheMap on the service's worker
 * thread and passes the map to AudioCacheService.registerCache. It then sends a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast repeats the file name and
 * the MERGE_AND_DELETE flag, so the receiver can tell which file finished and what the request
 * asked for.
 */
package com.selratro.rohani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.selratro.rohani.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result = "LOADED";
        if (!file.isFile()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // No delete listener is given, so a file evicted while reading past the default
                // size is deleted without anyone being told.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                map.read(file);
                // The map is registered only if read finished without an IOException; a partly
                // read map is dropped.
                AudioCacheService.registerCache(fileName, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent done = new Intent("com.selratro.rohani.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.selratro.rohani.extra.FILENAME", fileName);
        done.putExtra("com.selratro.rohani.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.selratro.rohani.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
