/*
 * Handles one download at a time on the IntentService worker thread. Each request first sends
 * DOWNLOADING, then PROGRESS at most every PROGRESS_INTERVAL during the copy and, on success, once
 * more at the end, and finally one of DOWNLOADED, CANCELLED or ERROR. createBroadcast copies the
 * request's extras into every broadcast, so receivers can tell requests apart by FROM_URI or
 * TO_PATH. The cancelled flag is set from onDestroy on another thread and checked after each read.
 */
package com.norvotec.app;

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
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH. Bytes go to a ".part" file beside TO_PATH, which
 * takes its place only once whole, so a failed or cancelled download leaves no partial file.
 * Every broadcast carries the request's extras back.
 */
public class FileDownloader extends IntentService {

    // Time between two PROGRESS broadcasts, in milliseconds.
    private static final long PROGRESS_INTERVAL = 500;

    // Set when the service is stopped, which cancels the running download.
    private volatile boolean cancelled;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        // This runs on the main thread while onHandleIntent may still be copying on the worker
        // thread, and the volatile flag lets the copy loop see the change.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.norvotec.app.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.norvotec.app.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.norvotec.app.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.norvotec.app.extra.UNACCEPTABLE_MIME_TYPES");
        broadcast(intent, "DOWNLOADING");
        // The .part file is only named here; it is created once the response passes the status and
        // MIME checks, so an early ERROR leaves nothing on disk.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Any code outside 200 to 299 ends as ERROR with the code and message, before any file
            // is opened.
            if (responseCode < 200 || responseCode >= 300) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            // "text/html; charset=utf-8" is checked as "text/html".
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(mimeType.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(intent, "Unacceptable MIME type " + mimeType);
                return;
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is sent as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send PROGRESS, because the current time
            // minus 0 exceeds the interval.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // This is checked after a read returns, so a cancel is noticed only when the
                    // next chunk or the end of the stream arrives, and that chunk is not written.
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            }
            finally {
                // Both streams close even when a write fails; the IOException then reaches the
                // catch below, which deletes the part file.
                out.close();
                in.close();
            }
            if (cancelled) {
                partFile.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // A final PROGRESS lets receivers see the full count even when the last chunk came
            // within the interval.
            broadcastProgress(intent, progressBytes, totalBytes);
            File file = new File(toPath);
            // The old file is removed first so the rename does not meet an existing target. If the
            // rename still fails, the throw below reaches the catch, which deletes the .part file
            // and sends ERROR.
            file.delete();
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast(intent, "DOWNLOADED");
        }
        catch (IOException e) {
            // This also covers a failed connect, read or write, and e.toString() keeps the
            // exception class in ERROR_MESSAGE.
            partFile.delete();
            broadcastError(intent, e.toString());
        }
        finally {
            if (connection != null) {
                // Runs on every path, including the early ERROR returns.
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = createBroadcast(request, "PROGRESS");
        intent.putExtra("com.norvotec.app.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.norvotec.app.extra.TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = createBroadcast(request, "ERROR");
        intent.putExtra("com.norvotec.app.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(request, name));
    }

    private static Intent createBroadcast(Intent request, String name) {
        Intent intent = new Intent("com.norvotec.app.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all of the request's extras, so every broadcast also carries TO_PATH,
        // FROM_URI and anything else the caller added.
        intent.putExtras(request);
        return intent;
    }
}
