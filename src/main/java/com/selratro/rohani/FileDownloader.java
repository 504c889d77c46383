/*
 * Handles one download request at a time on the IntentService worker thread. An existing target
 * without OVERWRITE is reported as DOWNLOADED at once. Otherwise DOWNLOADING is sent, the URL is
 * fetched and its status code and content type are checked, and the body streams into a .part file
 * with throttled PROGRESS broadcasts before being renamed onto TO_PATH. Every outcome is a local
 * broadcast whose action ends in DOWNLOADING, PROGRESS, DOWNLOADED or ERROR, and each carries all
 * of the request's extras.
 */
package com.selratro.rohani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI over HTTP into TO_PATH and reports how it goes with local broadcasts, each
 * carrying the request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.selratro.rohani.FileDownloader.broadcast.";

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra("com.selratro.rohani.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.selratro.rohani.extra.TO_PATH");
        File target = new File(toPath);
        // Without OVERWRITE, an existing target counts as already downloaded: nothing is fetched
        // and no DOWNLOADING is sent.
        if (!intent.getBooleanExtra("com.selratro.rohani.extra.OVERWRITE", false) && target.exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        // The body goes to a part file first, so TO_PATH only ever holds a whole download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.selratro.rohani.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Integer division keeps only the hundreds digit, so only 200 to 299 pass. For
            // example, 304 gives 3 and 404 gives 4, and both end as ERROR.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + fromUri);
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.selratro.rohani.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "audio/mpeg; charset=x" is
            // matched as "audio/mpeg". The list lookup is case-sensitive.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable type " + type + " for " + fromUri);
            }
            // getContentLength is -1 when the server gives no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long received = 0;
            // lastReport starts at 0, so the first chunk always produces a PROGRESS broadcast.
            long lastReport = 0;
            // The result of mkdirs is ignored; a folder that could not be made shows up as an
            // IOException when the part file is opened.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    received += n;
                    // At most a few progress reports a second.
                    long now = System.currentTimeMillis();
                    // With 250 ms spacing there are at most four reports a second. No report is
                    // forced at the end, so the last PROGRESS can trail the final size.
                    if (now - lastReport >= 250) {
                        lastReport = now;
                        send(intent, new Intent(PREFIX + "PROGRESS")
                                .putExtra("com.selratro.rohani.extra.PROGRESS_BYTES", received)
                                .putExtra("com.selratro.rohani.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // && binds tighter than ||, so the rename is tried only when there was no target or
            // the old one was deleted. Either failure ends as ERROR.
            if (target.exists() && !target.delete() || !part.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // The partial file is removed on any failure, so a retry starts from the first byte.
            part.delete();
            send(intent, new Intent(PREFIX + "ERROR")
                    .putExtra("com.selratro.rohani.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcast(Intent request, String action) {
        send(request, new Intent(PREFIX + action));
    }

    private void send(Intent request, Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request extras are added after the PROGRESS extras, so a request extra with the same
        // key would replace one of them.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
