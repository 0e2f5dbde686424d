/*
 * Runs download requests sent as intents one at a time on a background worker thread, saving each
 * URI to a file and reporting each step through local broadcasts. onHandleIntent reads the request
 * extras, and downloadFile resolves the target file and holds a wifi lock while HttpDownloader
 * fetches it. Along the way the service sends downloading, progress, downloaded, error or
 * cancelled broadcasts, each carrying the caller's own extras. onStartCommand runs on the main
 * thread and can cancel the running download at once. It does this by setting the volatile flags
 * that the worker and ProgressReporter read, matching the cancel against the current fromUri and
 * timestamp. onCreate must run before any broadcast, since it sets broadcastManager.
 */
package com.elnobex.Leo.magalhaes;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    // Intent actions
    public static final String ACTION_CANCEL = "com.example.player.FileDownloader.action.CANCEL";

    // Broadcast actions
    public static final String BROADCAST_CANCELLED = "com.example.player.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.example.player.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.example.player.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.example.player.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.example.player.FileDownloader.broadcast.ERROR";

    // Intent extras
    public static final String EXTRA_TIMESTAMP = "com.example.player.extra.TIMESTAMP";

    // Common broadcast extras
    public static final String EXTRA_FROM_URI = "com.example.player.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.example.player.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.example.player.extra.ERROR_MESSAGE";

    // Progress broadcast extras
    public static final String EXTRA_PROGRESS_BYTES = "com.example.player.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.example.player.extra.TOTAL_BYTES";

    /**
     * A new reporter is made for each download; onStartCommand and onDestroy set its cancelled
     * flag, which makes onProgress start returning true.
     */
    ProgressReporter progressListener;
    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread, while
     * onStartCommand reads them and sets cancelled on the main thread.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    private volatile boolean cancelled;
    /**
     * Set in onCreate and null before it; every broadcast method depends on it.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // The name is used for the IntentService worker thread.
        super("FileDownloader");
    }

    /**
     * Returns the written file, or an existing file kept when overwrite is false. Returns null
     * when a URI or path is null or the download throws IOException. Throws
     * IllegalArgumentException when a directory target gets no guessed filename.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite,
                              Intent callerExtras) {
        if (fromUri == null || toPath == null)
            return null;

        File file = new File(toPath);
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            file = new File(file, filename);
        }

        // An existing file is returned without any downloading broadcast, and onHandleIntent then
        // reports it as downloaded.
        if (!overwrite && (file.exists()))
            return file;

        // Hold a wifi lock so the connection stays up while the download runs.
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block undoes the
                // acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            try {
                broadcastDownloading(fromUri, file.getAbsolutePath(), callerExtras);
                // The field assignment is what lets onStartCommand and onDestroy reach this
                // reporter to cancel it.
                progressListener = new ProgressReporter(fromUri, new Intent(callerExtras));
                HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            } catch (IOException e) {
                e.printStackTrace();
                // After an IOException the error is broadcast and null is returned, so
                // onHandleIntent sends no downloaded broadcast.
                broadcastError(fromUri, e.getMessage(), callerExtras);
                file = null;
            }
        } finally {
            // The finally block releases the lock even when the download throws an unchecked
            // exception.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return file;
    }

    /**
     * In every broadcast method the caller's extras are put in first, so the keys added
     * afterwards, such as EXTRA_FROM_URI, replace any same-named extras from the caller.
     */
    private void broadcastCancelled(String fromUri, Intent callerExtras) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerExtras != null)
            intent.putExtras(callerExtras);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent callerExtras) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerExtras != null)
            intent.putExtras(callerExtras);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent callerExtras) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerExtras != null)
            intent.putExtras(callerExtras);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent callerExtras) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerExtras != null)
            intent.putExtras(callerExtras);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent callerExtras) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerExtras != null)
            intent.putExtras(callerExtras);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service mid-download marks it cancelled, so the running reporter stops
        // broadcasting progress and its onProgress returns true.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only to keep the start ids in
        // order.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra("com.example.player.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, overwrite defaults to true, so an existing file is downloaded
        // again.
        boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", true);

        // A missing URI or path is reported as an error before any file or network work.
        if ((fromUri == null) || (toPath == null)) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File output = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The cancel check comes before the output check, so a cancelled run reports cancelled
        // even when a file was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null output here means an error broadcast has already been sent.
        if (output != null)
            broadcastDownloaded(fromUri, output.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if this is a request to cancel the current download.
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals(ACTION_CANCEL)) {
                String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // The check fails only when both timestamps are nonzero and the cancel is older,
                // so a cancel stamped 100 is ignored while a request stamped 200 runs; a 0 on
                // either side skips it.
                boolean timestampsOK = !((cancelTimestamp != 0) && (timestamp != 0) && (cancelTimestamp < timestamp));
                // A cancel without a URI stops whatever is running; one with a URI must be
                // non-empty, equal the current fromUri and pass the timestamp check.
                if ((cancelFromUri == null) ||
                        ((cancelFromUri.length() > 0) &&
                                cancelFromUri.equals(fromUri) &&
                                timestampsOK)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    // stopSelf() without a start id asks for the whole service to stop, not just
                    // this one request.
                    stopSelf();
                }
            }
        }
        // Every intent, a cancel included, is still passed on to the queue; the worker skips a
        // cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handed to HttpDownloader, which supplies the total size, asks how many bytes to wait between
     * calls, and gets back from onProgress whether the download was cancelled.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressCallback
    {
        /**
         * Stays 0 until setTotalBytes is called, so progress broadcasts sent before then carry a
         * total of 0.
         */
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long bytesDownloadedSoFar) {
            if (!cancelled)
                FileDownloader.this.broadcastProgress(fromUri, bytesDownloadedSoFar, totalBytes, originalIntent);

            // The flag is returned even after a cancel, so the caller sees true.
            return cancelled;
        }

        @Override
        public final int getProgressInterval() {
            // For example, a 100 MB total gives a 5 MB interval, while a 10 MB total gives 0.5 MB,
            // so the 2 MB floor applies; a total of 0 also gives 2 MB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024); // every 5% of the total, but at least 2MB between calls
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
