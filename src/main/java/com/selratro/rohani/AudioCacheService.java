/*
 * Keeps an in-memory audio cache map for the current cache file and drives separate downloader,
 * saver, loader and updater services through intents. Their progress comes back as local
 * broadcasts to four receivers registered in onCreate, which update the map and re-broadcast
 * results under AudioCache actions. A download started by startDownload raises a foreground
 * notification, adds to activeDownloads and records its URI as pending. When the last one
 * finishes, the map is saved if it changed after the last save started. Only one save and one load
 * run at a time, tracked by savingFile and loadingFile, and a static name-to-map registry is
 * shared by all instances.
 */
package com.selratro.rohani;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.selratro.rohani.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi mostly by delegating to cacheMap. Each delegate returns a neutral value
 * ("", false or an empty item) once onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so it outlives a single service instance. Created lazily by registerCache as a
     * ConcurrentHashMap, so concurrent reads and writes need no extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Names the cache file that cacheMap belongs to. It defaults SAVE_CACHE and LOAD_CACHE
     * requests, is the target of saveIfChanged, and tags outgoing downloads so the receiver can
     * tell this service's own downloads from others.
     */
    String currentFileName = "";
    /**
     * Holds the name of the save in flight. startSaver refuses a second save of the same name, and
     * the saver receiver reacts only to broadcasts for this name before clearing it.
     */
    private String savingFile;
    /**
     * Holds the name of the load in flight. loadFile ignores repeat requests for it, and the
     * loader receiver clears it when that file's load ends.
     */
    private String loadingFile;
    /**
     * Names a file to load after the current save ends. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and loadFile clears it when it starts that name.
     */
    private String queuedFile = "";
    /**
     * Counts downloads begun by startDownload that have not yet been finished. The foreground
     * notification is removed only when this falls back to zero.
     */
    private int activeDownloads;
    /**
     * Holds URIs whose downloads are in flight. It is null rather than empty when there are none,
     * which is why isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * These are millisecond timestamps, and the map has unsaved changes while lastChangeTime >
     * lastSaveTime. Example: a save starts at 1000, a status change lands at 1500 and SAVED
     * arrives at 2000. lastSaveTime becomes 1000, which is below 1500, so the map still counts as
     * changed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Assigned in onCreate. Every broadcast this class sends or receives goes through it, so
     * delivery stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Attached to each map this service adopts. The map reports a delete result here; success is
     * re-broadcast as DELETED, and failure as ERROR with a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (fromUri, toPath, deleted) -> {
        if (deleted) {
            broadcastDeleted(fromUri, toPath);
        } else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * Built at field initialisation, before onCreate runs. onCreate replaces it only when it is
     * null or EMPTY, and then attaches statusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Built once by getNotificationBuilder and then reused, so start and progress updates rewrite
     * one notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Attached to the live map. Every status change marks the map as changed, so the next save
     * check sees unsaved work. It then broadcasts STATUS_CHANGE with the status name and the key,
     * and finally forwards the change to externalListener.
     */
    private StatusListener statusListener = (fileName, status) -> {
        touchChangeTime();
        Intent i = new Intent();
        i.setAction("com.selratro.rohani.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selratro.rohani.extra.STATUS", status.name());
        i.putExtra("com.selratro.rohani.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(i);
        if (this.externalListener != null) {
            this.externalListener.onStatusChanged(fileName, status);
        }
    };
    /**
     * An optional second receiver of status changes, skipped while it is null.
     */
    private StatusListener externalListener;

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    private void touchSaveTime() {
        // A save holds the changes made up to its start; later ones still count as unsaved.
        lastSaveTime = saveStartTime;
    }

    /**
     * Called on every status change and after each completed load or merge.
     */
    private void touchChangeTime() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Both timestamps start at 0, so a fresh instance reports no unsaved changes until something
     * changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use. ArraySet drops duplicates, so a URI tracked by startDownload
     * and again by the DOWNLOADING broadcast stays a single entry.
     */
    private void trackPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Resets the set to null once it is empty. This keeps the rule that null means nothing is
     * pending.
     */
    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Null-safe on both sides, so it returns false for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null
                && fromUri != null
                && pendingDownloads.contains(fromUri);
    }

    /**
     * Each call counts one more active download. startForeground is given the same id each time,
     * so repeated calls update one notification instead of adding more.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Clamps the count at 0, so surplus finish calls cannot leave it negative. When the last
     * download ends, the map is saved if it changed, and stopForeground(true) removes the
     * notification.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Saves into currentFileName. startSaver ignores an empty name, so nothing is saved before a
     * current file has been set.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\\' when there is no '/'. For
     * example, "a/b/c.mp3" gives "c.mp3", "c.mp3" is returned unchanged, and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) return "";
        int idx = path.lastIndexOf('/');
        if (idx < 0) idx = path.lastIndexOf('\\');
        if (idx >= 0) path = path.substring(idx + 1);
        return path;
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. Callers set the text and progress on
     * this shared builder before each build().
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startSaver(final String fileName, final AudioCacheMap map) {
        // Skips an empty name, a null map, or a name already being saved, so a second request
        // cannot start a parallel save of the same file.
        if (fileName == null || fileName.length() <= 0 || map == null || fileName.equals(savingFile)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registers the map under the target name so findCache can resolve that name to this map.
        registerCache(fileName, map);
        intent.putExtra("com.selratro.rohani.extra.FILENAME", fileName);
        savingFile = fileName;
        // Set before the saver starts. A change that arrives during the save is then newer than
        // the value touchSaveTime copies on SAVED, so it still counts as unsaved.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    private void startUpdater(String audioCacheFileName, String fromUri, String toPath, Intent intent) {
        // All three strings must be non-empty, or no updater starts.
        if (audioCacheFileName == null || audioCacheFileName.isEmpty()) return;
        if (fromUri == null || fromUri.isEmpty()) return;
        if (toPath == null || toPath.isEmpty()) return;
        Intent updaterIntent = new Intent("com.selratro.rohani.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            // The downloader's extras, such as autoplay and its PendingIntent, are copied first.
            // The three puts below then overwrite any same-named keys, so these values win.
            updaterIntent.putExtras(intent.getExtras());
        }
        updaterIntent.putExtra("com.selratro.rohani.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
        updaterIntent.putExtra("com.selratro.rohani.extra.KEY", fromUri);
        updaterIntent.putExtra("com.selratro.rohani.extra.PATH", toPath);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * An empty name is ignored. A null map removes the name's entry, and a second put for the same
     * name replaces the earlier map.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (map != null) {
            cacheMaps.put(fileName, map);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when the name is not registered.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) return null;
        if (cacheMaps == null) return null;
        return cacheMaps.get(fileName);
    }

    /**
     * Stores a "notfound_<path>" flag in the private "AudioCacheService" preferences. apply()
     * writes it asynchronously.
     */
    private static void markNotFound(Context context, String path) {
        if (path == null || path.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + path, true);
        editor.apply();
    }

    // Merges the cache loaded from the given file into the current one, then deletes that file.
    private boolean switchCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) return false;
        // Switching to the file that is already current is refused.
        if (fileName.equals(currentFileName)) return false;
        // Works only when a map has already been registered under this name. Otherwise nothing
        // changes and false is returned.
        AudioCacheMap loaded = findCache(fileName);
        if (loaded == null) return false;
        // Re-attaches this service's listeners so the adopted map's deletes and status changes
        // reach this service.
        loaded.deleteListener = deleteListener;
        loaded.statusListener = statusListener;
        // Calls merge on the loaded map with the current one, unless they are already the same
        // object.
        if (loaded != cacheMap && cacheMap != null) {
            loaded.merge(cacheMap);
        }
        cacheMap = loaded;
        // The adopted map is registered under the current file name, not the loaded one. Later
        // saves therefore write it to the current file.
        registerCache(currentFileName, cacheMap);
        // getFileStreamPath resolves the name inside the app's private files directory.
        File f = getFileStreamPath(fileName);
        final String path = f.getAbsolutePath();
        if (f.exists()) {
            // Runs the delete in a task whose callback does nothing, so a failed delete is not
            // reported.
            DeleteFileTask t = new DeleteFileTask((success) -> {
            });
            t.execute(path);
        }
        // Flags the loaded name as not found and drops it from the registry, so findCache no
        // longer resolves it.
        markNotFound(this, fileName);
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(fileName);
        }
        return true;
    }

    /**
     * Saves the live map under the given name. startSaver's guards apply, so an empty name or a
     * save already in flight for that name does nothing.
     */
    final void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * When no map is registered for the name, this starts an empty one, registers it and begins an
     * asynchronous load. When LOADED for the current file arrives, the loader receiver calls this
     * again with reloading true. If a different map is then registered, the current entries are
     * merged into it before it is adopted.
     */
    final void setCurrentFile(String fileName, boolean reloading) {
        AudioCacheMap loaded = findCache(fileName);
        if (loaded == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(fileName, cacheMap);
            loadFile(fileName);
        } else {
            loaded.deleteListener = deleteListener;
            loaded.statusListener = statusListener;
            if (reloading && cacheMap != null && loaded != cacheMap) {
                loaded.merge(cacheMap);
            }
            cacheMap = loaded;
        }
        // Set in both branches, after the map has been chosen.
        currentFileName = fileName;
    }

    final void loadFile(String fileName) {
        // Repeat requests for the load in flight are dropped. Unlike the saver, the loader is
        // started with plain startService.
        if (fileName == null || fileName.length() <= 0) return;
        if (fileName.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.selratro.rohani.extra.FILENAME", fileName);
        loadingFile = fileName;
        startService(intent);
        // Starting the queued file here stops the saver receiver from loading it a second time.
        if (fileName.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive this instance wrapped in a LocalBinder.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so the channel is created only there. It
        // has low importance, is hidden on the lock screen, and shows no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the map only when it is null or the EMPTY sentinel. Either way statusListener
        // is attached afterwards.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is registered only while its field is null, and onDestroy sets the fields
        // back to null after unregistering.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selratro.rohani.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.selratro.rohani.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.selratro.rohani.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.selratro.rohani.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.selratro.rohani.FileDownloader.broadcast.ERROR");
            // LocalBroadcastManager matches only when every category on an incoming intent is in
            // the filter. DEFAULT is listed so intents that carry it are accepted.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selratro.rohani.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.selratro.rohani.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.selratro.rohani.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Resets the save-in-flight marker, so no stale name blocks the first save.
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selratro.rohani.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.selratro.rohani.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.selratro.rohani.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.selratro.rohani.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selratro.rohani.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.selratro.rohani.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.selratro.rohani.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action name. Every path returns START_NOT_STICKY, so the system does
        // not recreate the service after killing it.
        String action = intent.getAction();
        if (action.equals("com.selratro.rohani.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.selratro.rohani.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.selratro.rohani.extra.FILENAME");
            // With no name given, the current file is used. If both are empty, startSaver's guard
            // makes the request do nothing.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.selratro.rohani.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // completed save start.
            if (!onlyIfChanged || hasUnsavedChanges()) saveFile(fileName);
        } else if (action.equals("com.selratro.rohani.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.selratro.rohani.extra.FILENAME");
            // Falls back to the current file, as SAVE_CACHE does. loadFile ignores the request if
            // the result is still empty.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            loadFile(fileName);
        } else if (action.equals("com.selratro.rohani.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.selratro.rohani.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.selratro.rohani.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.selratro.rohani.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.selratro.rohani.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.selratro.rohani.extra.AUTOPLAY_INTENT");
            // Forwards the request to startDownload. Its boolean result is not used here.
            startDownload(fromUri, force, autoplay, autoplayIntent);
        } else if (action.equals("com.selratro.rohani.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.selratro.rohani.extra.FROM_URI");
            // The FROM_URI extra is used as the cache key to delete.
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Unregisters each receiver and clears its field, undoing onCreate's registrations.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was reset above, so this save starts even if an earlier save of the same name
        // has not reported back. startSaver registers the map in the static registry before
        // cacheMap is cleared below.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaches the listeners, so the map no longer calls back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * This and the broadcast methods below send AudioCache results through localBroadcastManager
     * with CATEGORY_DEFAULT, so they match the same filters the service uses.
     */
    final void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.selratro.rohani.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selratro.rohani.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.selratro.rohani.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selratro.rohani.extra.FROM_URI", fromUri);
        i.putExtra("com.selratro.rohani.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.selratro.rohani.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selratro.rohani.extra.FROM_URI", fromUri);
        i.putExtra("com.selratro.rohani.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.selratro.rohani.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selratro.rohani.extra.FROM_URI", fromUri);
        i.putExtra("com.selratro.rohani.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.selratro.rohani.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selratro.rohani.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message. broadcastErrorMessage adds both.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.selratro.rohani.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selratro.rohani.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.selratro.rohani.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selratro.rohani.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.selratro.rohani.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Returns the directory of the live map, or "" once the map is gone.
     */
    @Override
    public String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    @Override
    public CacheItem getItem(String fileName) {
        return cacheMap != null ? cacheMap.getItem(fileName) : CacheItem.empty();
    }

    @Override
    public void setProgress(String fileName, int progress) {
        if (cacheMap != null) cacheMap.setProgress(fileName, progress);
    }

    /**
     * Maps the merged flag onto the map's cached flag.
     */
    @Override
    public void setMerged(String fileName, boolean fileMergedAndUpdated) {
        if (cacheMap != null) cacheMap.setCached(fileName, fileMergedAndUpdated);
    }

    @Override
    public void setProgressWithStatus(String fileName, int progress, CacheStatus status) {
        if (cacheMap != null) cacheMap.setProgress(fileName, progress, status);
    }

    @Override
    public void setStatus(String fileName, CacheStatus status) {
        if (cacheMap != null) cacheMap.setStatus(fileName, status);
    }

    @Override
    public boolean hasEntry(String fileName) {
        return cacheMap != null ? cacheMap.hasEntry(fileName) : false;
    }

    @Override
    public boolean isCached(String fileName) {
        return cacheMap != null ? cacheMap.isCached(fileName) : false;
    }

    @Override
    public String getFilePath(String fileName) {
        return cacheMap != null ? cacheMap.getFilePath(fileName) : "";
    }

    @Override
    public String getFileName(String fileName) {
        return cacheMap != null ? cacheMap.getFileName(fileName) : "";
    }

    @Override
    public boolean enqueueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public boolean startDownload(String fromUri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;
        if (!force) {
            // A cached entry whose file no longer exists falls through to a new download. For
            // example, isCached is true but the path is missing, so the entry goes to QUEUED.
            if (cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getFilePath(fromUri);
                File f = new File(path);
                if (f.exists()) {
                    cacheMap.setStatus(fromUri, CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
        }
        if (!NetworkChecker.isAvailable()) {
            return false;
        }
        cacheMap.setStatus(fromUri, CacheStatus.QUEUED);
        File dir = new File(cacheMap.getDirectory());
        // Creates the cache directory before the downloader writes into it.
        dir.mkdirs();
        // A new target path is generated and stored on the entry, and that stored path is what the
        // downloader receives.
        String targetPath = cacheMap.createFilePath(fromUri);
        cacheMap.setFilePath(fromUri, targetPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.selratro.rohani.extra.FROM_URI", fromUri);
        intent.putExtra("com.selratro.rohani.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        intent.putExtra("com.selratro.rohani.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.selratro.rohani.extra.AUTOPLAY", autoplay);
        // Tags the download with the current cache file, so FileDownloaderReceiver can treat the
        // result as this service's own.
        intent.putExtra("com.selratro.rohani.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.selratro.rohani.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.selratro.rohani.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader is told OVERWRITE false whatever force is. Here force only bypasses the
        // already-cached check.
        intent.putExtra("com.selratro.rohani.extra.OVERWRITE", false);
        // Lists text/html as unacceptable, so an HTML response is not accepted as audio.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.selratro.rohani.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Each started download adds one to activeDownloads. Every finish path later undoes this
        // through finishDownload.
        startForegroundNotification(notification);
        startService(intent);
        // Tracked after the service starts, so repeat calls for this URI return early until a
        // result arrives.
        trackPending(fromUri);
        return true;
    }

    @Override
    public boolean deleteCachedFile(final String fileName) {
        // Returns false without network access, even for a purely local delete.
        if (cacheMap == null || fileName == null || fileName.length() <= 0 || !NetworkChecker.isAvailable())
            return false;
        // Returns true for any cached entry, including one whose stored path is empty, in which
        // case nothing changes.
        if (cacheMap.isCached(fileName)) {
            final String path = cacheMap.getFilePath(fileName);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    // The file is deleted off the calling thread. Only on success is the entry
                    // marked not cached and READY and DELETED broadcast; otherwise an error
                    // message naming the path is sent.
                    DeleteFileTask t = new DeleteFileTask((success) -> {
                        if (success) {
                            cacheMap.setCached(fileName, false);
                            cacheMap.setStatus(fileName, CacheStatus.READY);
                            broadcastDeleted(fileName, path);
                        } else {
                            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    t.execute(path);
                } else {
                    // The file is already gone, so the entry is reset right away and no DELETED
                    // broadcast is sent.
                    cacheMap.setCached(fileName, false);
                    cacheMap.setStatus(fileName, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Handles FileDownloader broadcasts. A download counts as this service's own when its tag
     * equals currentFileName. Other downloads are handled only when the live map already has an
     * entry for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.selratro.rohani.extra.AUDIO_CACHE_FILENAME");
            boolean ownDownload = (audioCacheFileName != null)
                    && audioCacheFileName.equals(currentFileName);
            // Adopts the download as pending, even when it was started elsewhere, so its later
            // DOWNLOADED, CANCELLED or ERROR broadcast calls finishDownload.
            if ("com.selratro.rohani.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.selratro.rohani.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (ownDownload || cacheMap.hasEntry(fromUri))) {
                    final String path = intent.getStringExtra("com.selratro.rohani.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    trackPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.selratro.rohani.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.selratro.rohani.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.selratro.rohani.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This starts a new if, not an else-if. The actions differ, so at most one branch runs
            // per broadcast.
            if ("com.selratro.rohani.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selratro.rohani.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (ownDownload || cacheMap.hasEntry(fromUri)) {
                        final String path = intent.getStringExtra("com.selratro.rohani.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.selratro.rohani.extra.AUTOPLAY", false);
                        // A cancelled autoplay PendingIntent is skipped silently.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.selratro.rohani.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before removePending, because after removal isPending would
                        // always be false.
                        boolean shouldFinish = ownDownload || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, path);
                        if (shouldFinish) {
                            finishDownload();
                        }
                    }
                    // Runs whether or not this map has the entry. The result is passed to
                    // AudioCacheUpdater for the cache file the download was tagged with.
                    if (!ownDownload) {
                        String toPath = intent.getStringExtra("com.selratro.rohani.extra.TO_PATH");
                        startUpdater(audioCacheFileName, fromUri, toPath, intent);
                    }
                }
            } else if ("com.selratro.rohani.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.selratro.rohani.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (ownDownload || cacheMap.hasEntry(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.selratro.rohani.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.selratro.rohani.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.selratro.rohani.extra.TO_PATH");
                    // Shows the last path segment as the notification text, or "" when there is no
                    // path.
                    String fileName = (toPath != null) ? fileNameOf(toPath) : "";
                    // The byte counts are cast to int for setProgress. Building on the shared
                    // builder keeps the title and ongoing flags set earlier.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.selratro.rohani.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selratro.rohani.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (ownDownload || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
                    // Only own or pending downloads count down activeDownloads. Status changes
                    // still apply to foreign ones with an entry.
                    if (ownDownload || isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            } else if ("com.selratro.rohani.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.selratro.rohani.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (ownDownload || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheStatus.ERROR);
                    // Forwards the downloader's message when there is one, though without a FILE
                    // extra. Otherwise a generic error is sent.
                    String errorMessage = intent.getStringExtra("com.selratro.rohani.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.selratro.rohani.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.selratro.rohani.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (ownDownload || isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles saver results only for the name in savingFile, ignoring other saves. All three
     * outcomes clear savingFile and then start the queued load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratro.rohani.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.selratro.rohani.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Marks the save as complete up to its start time, before savingFile is
                    // cleared.
                    touchSaveTime();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.selratro.rohani.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.selratro.rohani.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.selratro.rohani.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selratro.rohani.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.selratro.rohani.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selratro.rohani.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A LOADED broadcast with MERGE_AND_DELETE folds the file into the
     * live map through switchCache. A plain LOADED is applied only for the current file. LOADED
     * for any other file only clears loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratro.rohani.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.selratro.rohani.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.selratro.rohani.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (switchCache(fileName)) {
                            // The merged or reloaded map now differs from what is on disk, so the
                            // map is marked changed.
                            touchChangeTime();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // reloading true makes setCurrentFile merge the in-memory entries into the
                        // registered map before adopting it.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        touchChangeTime();
                        broadcastLoaded(fileName);
                    }
                    if (fileName.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if ("com.selratro.rohani.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selratro.rohani.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.selratro.rohani.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.selratro.rohani.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.selratro.rohani.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is only flagged in preferences and reports no error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.selratro.rohani.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selratro.rohani.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.selratro.rohani.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are ignored. Other errors are reported only for the load
                // in flight.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. Each outcome finishes the download only while its key is
     * still pending, so an update whose download already finished does not change activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratro.rohani.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selratro.rohani.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                final String path = intent.getStringExtra("com.selratro.rohani.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.selratro.rohani.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.selratro.rohani.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // A pending key is removed before DOWNLOADED is broadcast and the count is
                // lowered. A non-pending key only gets the broadcast.
                boolean wasPending = isPending(fromUri);
                if (wasPending) {
                    removePending(fromUri);
                    broadcastDownloaded(fromUri, path);
                    finishDownload();
                } else {
                    broadcastDownloaded(fromUri, path);
                }
            } else if ("com.selratro.rohani.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selratro.rohani.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // CANCELLED sends no broadcast of its own. It only releases a still-pending
                    // download.
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            } else if ("com.selratro.rohani.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.selratro.rohani.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // ERROR releases a still-pending download, as CANCELLED does, and sends no
                    // broadcast of its own.
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }
}
