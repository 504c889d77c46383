/*
 * Writes a registered cache map to the app's private file of the same name on a worker thread. It
 * runs as a foreground service showing the cache notification. The outcome is a local broadcast
 * whose action ends in SAVED or ERROR and which carries FILENAME; a name with no registered map
 * counts as an error. AudioCacheUpdater builds its foreground notification with the same
 * cacheFileNotification.
 */
package com.selratro.rohani;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The notification that a service writing a cache file shows while it runs in the foreground,
     * on the channel AudioCacheService creates.
     */
    static Notification cacheFileNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs in onCreate, before any intent is handled. AudioCacheUpdater passes the same
        // notification id, so both services share one notification slot.
        startForeground(R.id.audio_cache_file_notification, cacheFileNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.selratro.rohani.extra.FILENAME");
        String result = "SAVED";
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        try {
            // A missing map is turned into an IOException so that it takes the same ERROR
            // broadcast path as a failed write.
            if (map == null) throw new IOException("No cache registered as " + fileName);
            map.write(getFileStreamPath(fileName));
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent done = new Intent("com.selratro.rohani.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.selratro.rohani.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
