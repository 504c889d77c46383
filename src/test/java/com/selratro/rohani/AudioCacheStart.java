/*
 * Runs the whole job as one test: bind, load the cache file and let it settle, enqueue the
 * downloads, settle again, then print. The printing reads host.broadcasts, so it includes the
 * broadcasts of the first load as well as those of the downloads.
 */
package com.selratro.rohani;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts AudioCacheService under Robolectric, as Android would:
 * mvn test -Dtest=AudioCacheStart -Dcache=NAME -Durls=URL,URL
 * It opens the cache file NAME, downloads each URL into the cache, runs until nothing is left,
 * and prints each AudioCache broadcast with its extras, then each item's path and status.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {

    @Test
    public void run() {
        AndroidHost host = AndroidHost.audioCache();
        AudioCacheService service = host.bindAudioCache();
        service.setCurrentFile(System.getProperty("cache", "cache.json"), false);
        host.runUntilIdle();
        // Splits on commas or whitespace; an empty property gives one empty string, which the
        // checks below skip.
        String[] urls = System.getProperty("urls", "").split("[,\\s]+");
        for (String url : urls) {
            if (!url.isEmpty()) service.enqueueDownload(url);
        }
        host.runUntilIdle();
        for (Intent intent : host.broadcasts) {
            StringBuilder line = new StringBuilder(intent.getAction());
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
                // Each key is cut to its last dot-separated part, so a key ending in .FROM_URI
                // prints as FROM_URI.
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
        for (String url : urls) {
            if (!url.isEmpty()) System.out.println(url + " -> " + service.getFilePath(url) + " " + service.getItem(url).status);
        }
        host.finish();
    }
}
