/*
 * Download requests run one after another on the IntentService worker thread, while cancel
 * requests are acted on as soon as they arrive on the main thread. The two threads share
 * currentUri, task and cancelledUris under lock. onHandleIntent checks a request, registers it as
 * current and calls download, which streams the body while polling its CancelSignal. Every stage
 * is reported through LocalBroadcastManager, and onDestroy cancels whatever download is still
 * running.
 */
package com.galberia.siminyimbozotempya;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras. The file is
 * written under a temporary name and renamed to TO_PATH only when complete, so a failed or
 * cancelled download leaves nothing at TO_PATH.
 */
public class FileDownloader extends IntentService {

    /**
     * This is the only action the service recognizes; an intent with any other action, or none, is
     * treated as a download request.
     */
    private static final String ACTION_CANCEL = "com.galberia.siminyimbozotempya.FileDownloader.action.CANCEL";
    /**
     * A result's action is this prefix followed by its kind, for example the prefix plus "ERROR"
     * for a failure.
     */
    private static final String BROADCAST_PREFIX = "com.galberia.siminyimbozotempya.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.galberia.siminyimbozotempya.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.galberia.siminyimbozotempya.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.galberia.siminyimbozotempya.extra.ACCEPT_HEADER";
    /**
     * Entries are compared with the response type after its parameters are stripped and it is
     * lowercased, so only lowercase entries can ever match.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.galberia.siminyimbozotempya.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.galberia.siminyimbozotempya.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.galberia.siminyimbozotempya.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.galberia.siminyimbozotempya.extra.TOTAL_BYTES";
    private static final String PARTIAL_SUFFIX = ".part";
    /**
     * Progress is broadcast at most once per 250 ms; lastProgress starts at 0, so the first chunk
     * read is always reported.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;
    /**
     * Applies both to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * Set in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Guards currentUri, task and cancelledUris, which the main thread (cancel) and the worker
     * (start and end of a download) both change.
     */
    private final Object lock = new Object();
    /**
     * Non-null only while download runs on the worker; cancel requests match against it.
     */
    private String currentUri;
    /**
     * The signal of the running download, tripped by a matching cancel or by onDestroy.
     */
    private CancelSignal task;
    /**
     * Uris cancelled while their request was still queued; the worker skips them.
     */
    private final Set<String> cancelledUris = new HashSet<>();

    public FileDownloader() {
        // Names the worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Holding the lock ensures the signal the worker set is seen here; the download loop stops
        // at its next check.
        synchronized (lock) {
            if (task != null) {
                task.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * CANCEL is acted on here, on the main thread, so it reaches a download already running on the
     * worker; a uri still queued is remembered and skipped when its turn comes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                synchronized (lock) {
                    // Because cancelledUris is a set, two queued requests for one uri are covered
                    // by one entry, so a single cancel skips only the first of them.
                    if (uri.equals(currentUri) && task != null) {
                        task.cancel();
                    } else {
                        cancelledUris.add(uri);
                    }
                }
            }
        }
        // The superclass queues every intent, including the cancel itself, which lets
        // onHandleIntent clear its entry later.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has been handled by now, so a uri still
            // remembered had no download left to stop.
            synchronized (lock) {
                cancelledUris.remove(uri);
            }
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A missing or empty uri or path yields ERROR with no DOWNLOADING before it.
        if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0) {
            sendError(intent, "No uri or path to download");
            return;
        }
        CancelSignal signal;
        synchronized (lock) {
            // A skipped request is reported only as CANCELLED, never as DOWNLOADING.
            if (cancelledUris.remove(uri)) {
                broadcaster.sendBroadcast(result("CANCELLED", intent));
                return;
            }
            currentUri = uri;
            // download keeps its own reference, so clearing task in the finally block never
            // affects the signal it polls.
            signal = task = new BasicCancelSignal();
        }
        try {
            download(intent, uri, new File(toPath), signal);
        } finally {
            synchronized (lock) {
                // Once cleared, a later cancel for the same uri is remembered for the queue
                // instead of tripping a finished signal.
                currentUri = null;
                task = null;
            }
        }
    }

    private void download(Intent intent, String uri, File target, CancelSignal signal) {
        // For a target of /x/song.mp3 the bytes go to /x/song.mp3.part, and FileOutputStream
        // overwrites any file already there.
        File partial = new File(target.getPath() + PARTIAL_SUFFIX);
        HttpURLConnection connection = null;
        try {
            // DOWNLOADING is sent before connecting, so a connection failure shows up as
            // DOWNLOADING followed by ERROR.
            broadcaster.sendBroadcast(result("DOWNLOADING", intent));
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299, such as 304 or 404, ends the request with ERROR
            // before any file is opened.
            if (code < 200 || code > 299) {
                sendError(intent, "HTTP " + code + " for " + uri);
                return;
            }
            String mimeType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (mimeType != null && unacceptable != null) {
                // For example "Audio/MPEG; charset=x" becomes "audio/mpeg". If the response has no
                // type or the request has no list, no type is rejected.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    sendError(intent, "Unacceptable content type " + mimeType + " for " + uri);
                    return;
                }
            }
            // This is -1 when the server sends no length, and that value is passed unchanged in
            // the PROGRESS extras.
            long totalBytes = connection.getContentLengthLong();
            File folder = target.getParentFile();
            if (folder != null) {
                // The mkdirs result is ignored; a folder that still does not exist makes
                // FileOutputStream throw, which is reported as ERROR.
                folder.mkdirs();
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                long readBytes = 0;
                long lastProgress = 0;
                int count;
                // The signal is checked before each read, so a cancel during a blocked read takes
                // effect only once that read returns or times out.
                while (!signal.isCancelled() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    readBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        Intent progress = result("PROGRESS", intent);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, readBytes);
                        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                        broadcaster.sendBroadcast(progress);
                    }
                }
            }
            // This runs after try-with-resources has closed the partial file, so it can be deleted
            // or renamed.
            if (signal.isCancelled()) {
                partial.delete();
                broadcaster.sendBroadcast(result("CANCELLED", intent));
            } else if (partial.renameTo(target)) {
                broadcaster.sendBroadcast(result("DOWNLOADED", intent));
            } else {
                partial.delete();
                sendError(intent, "Unable to write " + target.getPath());
            }
        } catch (IOException e) {
            // An IOException caused by cancelling is reported as CANCELLED rather than ERROR.
            partial.delete();
            if (signal.isCancelled()) {
                broadcaster.sendBroadcast(result("CANCELLED", intent));
            } else {
                sendError(intent, "Download of " + uri + " failed: " + e.getMessage());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendError(Intent request, String message) {
        // ERROR carries the request's extras plus the message.
        Intent error = result("ERROR", request);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(error);
    }

    /**
     * A broadcast of the named kind carrying the request's extras.
     */
    private static Intent result(String kind, Intent request) {
        Intent returnIntent = new Intent(BROADCAST_PREFIX + kind);
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request extras lets receivers tell results apart by FROM_URI.
        Bundle extras = request.getExtras();
        if (extras != null) {
            returnIntent.putExtras(extras);
        }
        return returnIntent;
    }
}
