/*
 * Runs each request intent on a single worker thread in arrival order. A request names its source
 * by FROM_URI and its target by TO_PATH, plus optional OVERWRITE, ACCEPT_HEADER and
 * UNACCEPTABLE_MIME_TYPES. Broadcasts go DOWNLOADING, PROGRESS, then one of DOWNLOADED, CANCELLED
 * or ERROR, and each carries a copy of the request's extras so receivers can match it. A CANCEL
 * puts the uri into a set shared with the worker, which checks it before starting and before each
 * write. A pending count stops the service when the last queued request ends.
 */
package com.selratia.assil_new;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP one at a time, each to the path it is asked for, and reports each step
 * as a local broadcast that carries the request's own extras. CANCEL stops a download that runs or
 * waits. A file is written under a temporary name first, so an existing file is a finished one
 * and is never overwritten.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.selratia.assil_new.extra.";
    private static final String BROADCAST = "com.selratia.assil_new.FileDownloader.broadcast.";
    public static final String ACTION_CANCEL = "com.selratia.assil_new.FileDownloader.action.CANCEL";

    /** How often PROGRESS goes out at most, in ms. */
    private static final long PROGRESS_INTERVAL = 250L;

    /**
     * One thread keeps downloads strictly one after another, in request order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Written from onStartCommand on the main thread and read by the worker, hence synchronized;
     * the first check that finds a uri removes it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private int pending;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A CANCEL queues no work and leaves pending unchanged.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        } else if (intent != null) {
            pending++;
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    finished(startId);
                }
            });
        }
        return START_NOT_STICKY;
    }

    private synchronized void finished(int startId) {
        // Example: requests 1 and 2 queued make pending 2; after 1 it is 1, after 2 it is 0 and
        // stopSelf(2) runs, which stops only if 2 is the latest start id.
        if (--pending == 0) {
            stopSelf(startId);
        }
    }

    @Override
    public void onDestroy() {
        // Interrupts the running download and drops queued ones; dropped requests get no
        // broadcast.
        worker.shutdownNow();
        super.onDestroy();
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // A request cancelled before it starts gets CANCELLED without DOWNLOADING.
        if (cancelled.remove(uri)) {
            broadcast("CANCELLED", request);
            return;
        }
        broadcast("DOWNLOADING", request);
        // An existing target counts as finished unless OVERWRITE is set, giving DOWNLOADING then
        // DOWNLOADED.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", request);
            return;
        }
        // For example, "/music/a.mp3" is written as "/music/a.mp3.part" first.
        File part = new File(target.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                // Any code other than 200 becomes ERROR, e.g. "<uri>: HTTP 404 Not Found".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Parameters are cut before comparing: "audio/x-mpegurl; charset=utf-8" is checked
                // as "audio/x-mpegurl".
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException("unacceptable content type " + type);
                }
                if (!copy(connection, part, request)) {
                    part.delete();
                    broadcast("CANCELLED", request);
                    return;
                }
            } finally {
                // Disconnects after the copy, a cancel or any thrown check.
                connection.disconnect();
            }
            // The rename comes last so the target only ever appears complete.
            if (!part.renameTo(target)) {
                throw new IOException("can not write " + target);
            }
            broadcast("DOWNLOADED", request);
        } catch (IOException e) {
            part.delete();
            // The message goes on a copy, so the request intent itself is not changed.
            broadcast("ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", uri + ": " + e.getMessage()));
        }
    }

    /** Copies the answer to the file; false when the download was cancelled meanwhile. */
    private boolean copy(HttpURLConnection connection, File part, Intent request) throws IOException {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        // -1 when the server sends no length; it is passed on as TOTAL_BYTES unchanged.
        long total = connection.getContentLength();
        long done = 0;
        // Starting at 0 makes the first chunk report, since uptime is normally past 250 ms.
        long lastReport = 0;
        File dir = part.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can not make " + dir);
        }
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream; the cancel check before each write leaves the
            // partial file for the caller to delete.
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (cancelled.remove(uri)) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                // Throttled: chunks arriving every 10 ms yield one PROGRESS per 250 ms, and no
                // final 100% PROGRESS is sent.
                if (SystemClock.uptimeMillis() - lastReport >= PROGRESS_INTERVAL) {
                    lastReport = SystemClock.uptimeMillis();
                    broadcast("PROGRESS", new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
        }
        return true;
    }

    /** Sends the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY ...) under the given broadcast. */
    private void broadcast(String what, Intent request) {
        // CATEGORY_DEFAULT is added so receivers whose filters name that category match.
        Intent broadcast = new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
