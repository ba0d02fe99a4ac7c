/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage
 * through local broadcasts that copy the request's own extras. onStartCommand adds each download
 * request to the waiting list, or handles a cancel at once on the main thread. onHandleIntent then
 * takes requests in order, resolves the target file in downloadFile and hands the transfer to
 * FileFetcher with a fresh ProgressReporter. The volatile fromUri, timestamp and cancelled fields
 * are shared between the two threads, and onDestroy reports every request still waiting as
 * cancelled.
 */
package com.brivelio.musikdangdutoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FileDownloader extends IntentService {

    public final static String ACTION_CANCEL = "com.brivelio.musikdangdutoffline.FileDownloader.action.CANCEL";
    public final static String BROADCAST_DOWNLOADING = "com.brivelio.musikdangdutoffline.FileDownloader.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED = "com.brivelio.musikdangdutoffline.FileDownloader.broadcast.DOWNLOADED";
    public final static String BROADCAST_CANCELLED = "com.brivelio.musikdangdutoffline.FileDownloader.broadcast.CANCELLED";
    public final static String BROADCAST_PROGRESS = "com.brivelio.musikdangdutoffline.FileDownloader.broadcast.PROGRESS";
    public final static String BROADCAST_ERROR = "com.brivelio.musikdangdutoffline.FileDownloader.broadcast.ERROR";
    public final static String EXTRA_FROM_URI = "com.brivelio.musikdangdutoffline.extra.FROM_URI";
    public final static String EXTRA_TIMESTAMP = "com.brivelio.musikdangdutoffline.extra.TIMESTAMP";
    public final static String EXTRA_TO_PATH = "com.brivelio.musikdangdutoffline.extra.TO_PATH";
    public final static String EXTRA_ACCEPT_HEADER = "com.brivelio.musikdangdutoffline.extra.ACCEPT_HEADER";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.brivelio.musikdangdutoffline.extra.UNACCEPTABLE_MIME_TYPES";
    public final static String EXTRA_OVERWRITE = "com.brivelio.musikdangdutoffline.extra.OVERWRITE";
    public final static String EXTRA_PROGRESS_BYTES = "com.brivelio.musikdangdutoffline.extra.PROGRESS_BYTES";
    public final static String EXTRA_TOTAL_BYTES = "com.brivelio.musikdangdutoffline.extra.TOTAL_BYTES";
    public final static String EXTRA_ERROR_MESSAGE = "com.brivelio.musikdangdutoffline.extra.ERROR_MESSAGE";
    /**
     * Assigned in onCreate; every notice goes through it, so only receivers registered with the
     * same LocalBroadcastManager in this process get them.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * These describe the request the worker is on now: onHandleIntent writes them on the worker
     * thread and onStartCommand reads them on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Raised by a matching cancel or by onDestroy; onHandleIntent checks it once downloadFile
     * returns.
     */
    private volatile boolean cancelled;
    // Set once a cancel has sent the cancelled notice, so the worker does not send it again.
    private volatile boolean cancelReported;
    /**
     * Listener of the transfer running now, kept here so the main thread can raise its own
     * cancelled flag, which onProgress hands back to FileFetcher.
     */
    volatile ProgressReporter progressReporter;
    // Requests queued and not yet taken by the worker; a stop drops them, so onDestroy reports them.
    private final List<Intent> waiting = Collections.synchronizedList(new ArrayList<Intent>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file after a successful fetch or when an existing file is kept. Returns
     * null on a missing argument or an IOException, and in the IOException case an error notice
     * has already been sent. A directory in toPath gets a filename guessed from the URL, and an
     * IllegalArgumentException is thrown when none can be guessed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent request) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // With overwrite off, an existing file is returned as is, with no downloading notice and
        // no transfer, and the caller still reports it downloaded.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager.WifiLock wifiLock = null;
        IOException error = null;

        try {
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    // acquiring the lock may be unsupported; download without it
                    e.printStackTrace();
                }
            }

            // Notify downloader starting...
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras go in first, so the URI and the resolved absolute path set
            // below replace any values under the same keys.
            if (request != null) {
                intent.putExtras(request.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
            broadcastManager.sendBroadcast(intent);

            // we need to keep track of the current request
            progressReporter = new ProgressReporter(fromUri, new Intent(request));
            // An IOException from the fetch is kept in error, so the lock is released in finally
            // before the error notice goes out.
            FileFetcher.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);
        }
        catch (IOException e) {
            error = e;
        }
        finally {
            // This runs whether the fetch succeeded or failed, and the isHeld check covers an
            // acquire that threw.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        if (error != null) {
            error.printStackTrace();
            broadcastError(fromUri, error.getMessage(), request);
            return null;
        }

        return toFile;
    }

    /**
     * EXTRA_FROM_URI is put after the copied extras so it holds the given URI.
     */
    private void broadcastCancelled(String fromUri, Intent request) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            intent.putExtras(request.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message comes from the caller; for an IOException, getMessage may be null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent request) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            intent.putExtras(request.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses it, so it is set before any intent is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // let others know we're shutting down - just in case we were cancelled or destroyed by system
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        // A synchronized list must be locked by hand while it is iterated, since onHandleIntent
        // removes from it on the worker thread.
        synchronized (waiting) {
            for (Intent request : waiting) {
                broadcastCancelled(request.getStringExtra(EXTRA_FROM_URI), request);
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has done its work in onStartCommand and is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Taken off the waiting list before work starts, so onDestroy reports only requests still
        // queued; the one in progress is reported through the cancelled flag instead.
        waiting.remove(intent);
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which makes any cancel for this URI match.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // check to see if we were cancelled while downloading
        if (cancelled) {
            // we were cancelled, deliver only cancelled notice, unless the cancel already did
            if (!cancelReported) broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file means an error was already reported; a kept existing file is reported
        // downloaded just like a fresh one.
        if (toFile != null) {
            // cancelling/error was sent above
            Intent downloaded = new Intent();
            downloaded.setAction(BROADCAST_DOWNLOADED);
            downloaded.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloaded.putExtras(intent.getExtras());
            }
            downloaded.putExtra(EXTRA_FROM_URI, fromUri);
            downloaded.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
            broadcastManager.sendBroadcast(downloaded);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is neither cancel nor request and goes straight to the base class.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long receivedTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel counts unless it is older than the running request. With timestamp 100
                // running, a cancel stamped 90 is ignored, while 100, 120 or an unstamped 0 all
                // match, and an unstamped running request matches any cancel.
                boolean timestampMatches = (receivedTimestamp == 0) || (timestamp == 0) || (receivedTimestamp >= timestamp);
                // A null URI cancels whatever is running. Otherwise the URI must be non-empty and
                // equal the running one, so a cancel naming only a queued request is not matched
                // here.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && timestampMatches)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // let others know we were cancelled
                    broadcastCancelled(fromUri, intent);
                    cancelReported = true;
                    // cancel anything further by calling stopSelf which should result in onDestroy() being called
                    stopSelf();
                }
            } else {
                waiting.add(intent);
            }
        }
        // Every intent, cancels included, is passed on, and the base class queues it for
        // onHandleIntent, which skips cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Built fresh for each download in downloadFile; it turns byte counts into progress notices
     * and tells FileFetcher through onProgress whether to stop.
     */
    private final class ProgressReporter implements FileFetcher.TransferListener {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;
        
        ProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MB
            return Math.max((int)(totalBytes * .05), 2097152);
        }
        
        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no progress notice goes out and true is returned.
            if (!cancelled) {
                // send progress broadcast if we have not been cancelled
                String fromUri = this.fromUri;
                long totalBytes = this.totalBytes;
                Intent request = requestIntent;
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (request != null) {
                    intent.putExtras(request.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            // This sets the chunk size and the EXTRA_TOTAL_BYTES of each later progress notice.
            totalBytes = bytes;
        }
    }
}
