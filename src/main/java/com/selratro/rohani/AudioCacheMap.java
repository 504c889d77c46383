/*
 * Keeps, for each track URI, a CacheItem with the stored path, cached flag, status and progress.
 * They live in a LinkedHashMap whose removeEldestEntry evicts entries beyond capacity and deletes
 * the evicted entry's file. Public reads and writes lock on the map itself. The setters create a
 * blank entry for an unknown URI through itemFor, while the getters answer an unknown URI with a
 * detached blank item. read and write move the whole map to and from a JSON file, and merge copies
 * another map's entries in; each of these can evict too.
 */
package com.selratro.rohani;

import android.net.Uri;
import android.os.Environment;

import com.selratro.rohani.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The cache of one cache file: each URI with the item that says where its track is stored and
 * how its download stands. Entries keep the order they were added in; once more than capacity
 * are held, the eldest goes and its file is deleted.
 */
public class AudioCacheMap {

    /**
     * Told of each file the map deletes to stay within its capacity, and whether it went.
     */
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * A shared placeholder that holds nothing. Nothing should be stored in it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called by setStatus after each change; it has no setter and is assigned directly from within
     * the package.
     */
    StatusListener statusListener;
    /**
     * When null, evicted files are still deleted, but no one is told.
     */
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    /**
     * capacity bounds the entry count. With capacity 0, as EMPTY has, a new entry is evicted
     * straight after insertion, so the item itemFor returns is no longer in the map.
     */
    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Insertion order, not access order: changing an existing entry does not move it. Example:
        // capacity 2, add a, b, then c; a is evicted and its file is deleted.
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) return false;
                deleteFile(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
        };
    }

    private void deleteFile(String fromUri, String path) {
        // An entry with no path has no file, and the listener is not told about it.
        if (path == null || path.isEmpty()) return;
        File f = new File(path);
        // A file that is already gone counts as deleted; only a delete that fails reports false.
        boolean deleted = !f.exists() || f.delete();
        if (deleteListener != null) deleteListener.onDeleted(fromUri, path, deleted);
    }

    private CacheItem itemFor(String uri) {
        // Callers hold the lock. Every setter goes through here, so setting any field adds the URI
        // and may evict the eldest entry.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The blank item for an unknown URI is not put into the map, so changes made to it are
        // lost; hasEntry tells the two cases apart.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasEntry(String uri) {
        // True for any entry, even one whose download never finished, unlike isCached.
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    /**
     * The name of the cached file, without its folder.
     */
    public String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    public synchronized void setFilePath(String uri, String path) {
        itemFor(uri).filePath = path;
    }

    /**
     * Where the track of this URI is stored: the cache folder, and the URI's last segment as name.
     */
    public String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.isEmpty()) name = String.valueOf(uri.hashCode());
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized void setCached(String uri, boolean cached) {
        itemFor(uri).cached = cached;
    }

    public void setStatus(String uri, CacheStatus status) {
        synchronized (this) {
            itemFor(uri).status = status;
        }
        // The listener runs after the lock is released, on the caller's thread, so it can call
        // back into the map.
        if (statusListener != null) statusListener.onStatusChanged(uri, status);
    }

    public synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    public void setProgress(String uri, int progress, CacheStatus status) {
        // These are two separately locked steps, so another thread can see the new progress before
        // the new status.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * The folder for cached audio on external storage.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * Puts the other map's entries into this one, replacing those of the same URI.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            // Each put is checked against this map's capacity, so merging in more entries than it
            // holds evicts entries and deletes their files. A URI present in both keeps its
            // position here and takes other's item, which is shared rather than copied.
            items.putAll(other.items);
        }
    }

    /**
     * Adds the entries of a cache file written by write.
     */
    public synchronized void read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes next() return the whole file. An empty file is read as [] and
            // adds nothing.
            JSONArray array = new JSONArray(s.useDelimiter("\\A").hasNext() ? s.next() : "[]");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // itemFor updates an existing entry in place, so read adds to the current entries
                // rather than replacing them, and each new URI can evict the eldest.
                CacheItem item = itemFor(o.getString("uri"));
                // Absent fields fall back to an empty path, not cached, READY and 0. A missing uri
                // or an unknown status name aborts with an IOException, and the entries read
                // before it stay.
                item.filePath = o.optString("path");
                item.cached = o.optBoolean("cached");
                item.status = CacheStatus.valueOf(o.optString("status", CacheStatus.READY.name()));
                item.progress = o.optInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + file, e);
        }
    }

    /**
     * Writes the entries, eldest first, as a JSON array.
     */
    public synchronized void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iteration runs eldest first, so reading the file back rebuilds the same eviction
            // order.
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                array.put(new JSONObject()
                        .put("uri", e.getKey())
                        .put("path", item.filePath)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
