/*
 * Tests AudioCacheService through AndroidHost against an HTTP server on the loopback address. Each
 * test binds one service in setUp, calls its methods or starts action intents, then calls
 * runUntilIdle so that downloads, loads and saves finish and their broadcasts are recorded. The
 * assertions then read the service's items, the files on disk and the short action names from
 * host.actions(). tearDown unregisters the recorder and stops the server, so no broadcast or port
 * carries over to the next test.
 */
package com.selratro.rohani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.selratro.rohani.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the service's action strings; the action helper adds "action." and a name to it.
     */
    private static final String AC = "com.selratro.rohani.AudioCache.";
    /**
     * Prefix of the extra keys the service reads.
     */
    private static final String EXTRA = "com.selratro.rohani.extra.";

    private HttpServer server;
    private AndroidHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Serves "/<name>.mp3" as audio holding "<name>", "/page.html" as HTML, and 404 for the rest.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is the path without its slash and ".mp3": "/first.mp3" gives "first", while
            // "/page.html" keeps "page.html" and is typed text/html.
            byte[] body = path.substring(1).replace(".mp3", "").getBytes(StandardCharsets.UTF_8);
            String type = path.endsWith(".mp3") ? "audio/mpeg" : "text/html";
            exchange.getResponseHeaders().set("Content-Type", type);
            // Only paths starting with /missing get 404; every other path, /page.html included,
            // gets 200.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // setUp creates the host before binding, so the broadcasts the service sends when it
        // starts are recorded too.
        host = AndroidHost.audioCache();
        service = host.bindAudioCache();
    }

    @After
    public void tearDown() {
        // The receiver is unregistered here because LocalBroadcastManager outlives the test.
        host.finish();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent action(String action) {
        // An explicit intent, so host.start can find the service class from its component.
        return new Intent(host.app, AudioCacheService.class).setAction(AC + "action." + action);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsTracksAndSavesTheCacheWhenTheLastEnds() throws Exception {
        service.setCurrentFile("download.json", false);
        // The load that setCurrentFile starts runs to its end here, before any download begins.
        host.runUntilIdle();
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // The first track comes through a DOWNLOAD start with autoplay extras and the second
        // through enqueueDownload, so one run covers both ways in.
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("first.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        assertTrue(service.enqueueDownload(url("second.mp3")));
        // The load's broadcasts are dropped, so the counts below cover only the downloads.
        host.broadcasts.clear();
        host.runUntilIdle();

        for (String name : new String[]{"first", "second"}) {
            assertEquals(name, read(service.getFilePath(url(name + ".mp3"))));
            assertEquals(name + ".mp3", service.getFileName(url(name + ".mp3")));
            assertTrue(service.isCached(url(name + ".mp3")));
            assertEquals(CacheStatus.DOWNLOADED, service.getItem(url(name + ".mp3")).status);
        }
        assertTrue(host.actions().contains("STATUS_CHANGE"));
        assertEquals(2, Collections.frequency(host.actions(), "DOWNLOADED"));
        // The autoplay PendingIntent is sent as an ordinary broadcast, which Robolectric records
        // apart from the local broadcasts in host.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // One save, once both downloads have ended.
        assertEquals(1, Collections.frequency(host.actions(), "SAVED"));
        // The saved JSON holds the second URL, which shows the save came after the last download.
        assertTrue(read(host.app.getFileStreamPath("download.json").getPath()).contains("second.mp3"));

        // A cached track whose file is there is not fetched again, and starts no notification.
        host.broadcasts.clear();
        assertTrue(service.enqueueDownload(url("first.mp3")));
        host.runUntilIdle();
        // The first recorded action is not checked; the second must be ALREADY_IN_CACHE.
        assertEquals(Collections.singletonList("ALREADY_IN_CACHE"), host.actions().subList(1, 2));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndFailedRequestGiveError() throws Exception {
        // page.html comes back as text/html and missing.mp3 as 404, and each must end as ERROR
        // with no file left at its path.
        service.enqueueDownload(url("page.html"));
        service.enqueueDownload(url("missing.mp3"));
        host.runUntilIdle();
        for (String name : new String[]{"page.html", "missing.mp3"}) {
            assertEquals(CacheStatus.ERROR, service.getItem(url(name)).status);
            assertFalse(service.isCached(url(name)));
            assertFalse(new File(service.getFilePath(url(name))).exists());
        }
        assertEquals(2, Collections.frequency(host.actions(), "ERROR"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        service.enqueueDownload(url("gone.mp3"));
        host.runUntilIdle();
        String path = service.getFilePath(url("gone.mp3"));
        assertTrue(new File(path).exists());

        // A DELETE start removes the file but keeps the item, set back to READY.
        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", url("gone.mp3")));
        host.runUntilIdle();
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url("gone.mp3")));
        assertEquals(CacheStatus.READY, service.getItem(url("gone.mp3")).status);
        assertTrue(host.actions().contains("DELETED"));
    }

    @Test
    public void cacheFilesAreSavedAndLoaded() throws Exception {
        service.setCurrentFile("files.json", false);
        host.runUntilIdle();
        // A new file has nothing to load yet.
        assertEquals(Collections.singletonList("ERROR"), host.actions());

        // These two calls change the cache, so the first ONLY_IF_CHANGED save writes the file and
        // the second, with nothing new, must not.
        service.setMerged("track", true);
        service.setProgressWithStatus("track", 100, CacheStatus.DOWNLOADED);
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.runUntilIdle();
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.runUntilIdle();
        assertEquals(1, Collections.frequency(host.actions(), "SAVED"));

        // Another instance, with nothing registered under the name, reads the file.
        host.stop(AudioCacheService.class);
        AudioCacheService.registerCache("files.json", null);
        host.broadcasts.clear();
        AudioCacheService reopened = host.bindAudioCache();
        reopened.setCurrentFile("files.json", false);
        host.runUntilIdle();
        assertEquals(Collections.singletonList("LOADED"), host.actions());
        assertTrue(reopened.isCached("track"));
        assertEquals(100, reopened.getItem("track").progress);
        assertEquals(CacheStatus.DOWNLOADED, reopened.getItem("track").status);

        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "absent.json"));
        host.runUntilIdle();
        // Index 1, because the LOADED from the reopen is still in the list.
        assertEquals("ERROR", host.actions().get(1));

        // A file that is not the current one loads again once its first load has ended.
        AudioCacheMap other = new AudioCacheMap(10, null);
        for (String track : new String[]{"first", "second"}) {
            other.setCached(track, true);
            other.write(host.app.getFileStreamPath("other.json"));
            host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.json"));
            host.runUntilIdle();
        }
        assertTrue(AudioCacheService.findCache("other.json").isCached("second"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.setCurrentFile("one.json", false);
        host.runUntilIdle();
        service.enqueueDownload(url("late.mp3"));
        // The current file changes while late.mp3 is still queued, before runUntilIdle lets the
        // download run.
        service.setCurrentFile("two.json", false);
        host.broadcasts.clear();
        host.runUntilIdle();

        // The download finished after the switch, yet it is recorded in one.json, the file that
        // was current when it was enqueued, and not in the map that is current now.
        assertFalse(service.hasEntry(url("late.mp3")));
        String one = read(host.app.getFileStreamPath("one.json").getPath());
        assertTrue(one.contains("late.mp3") && one.contains("DOWNLOADED"));
        assertTrue(host.actions().contains("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIn() throws Exception {
        service.setCurrentFile("main.json", false);
        host.runUntilIdle();
        service.setStatus("mine", CacheStatus.READY);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached("theirs", true);
        File otherFile = host.app.getFileStreamPath("other.json");
        other.write(otherFile);

        // MERGE_AND_DELETE must add other.json's entries to the current cache, keep the entries
        // already there, and remove the file.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.json").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.runUntilIdle();
        assertTrue(service.hasEntry("mine"));
        assertTrue(service.isCached("theirs"));
        assertFalse(otherFile.exists());
        assertTrue(host.actions().contains("LOADED"));
    }

    @Test
    public void eldestEntryBeyondCapacityIsDeleted() throws Exception {
        service.enqueueDownload(url("eldest.mp3"));
        host.runUntilIdle();
        String path = service.getFilePath(url("eldest.mp3"));
        host.broadcasts.clear();
        // After the download, defaultCacheSize new entries push the eldest one out; each setStatus
        // sends one STATUS_CHANGE, and the eviction deletes the file and sends DELETED.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setStatus("entry" + i, CacheStatus.QUEUED);
        }
        host.runUntilIdle();
        assertFalse(service.hasEntry(url("eldest.mp3")));
        assertFalse(new File(path).exists());
        assertEquals(AudioCacheService.defaultCacheSize(), Collections.frequency(host.actions(), "STATUS_CHANGE"));
        assertTrue(host.actions().contains("DELETED"));
    }
}
