/*
 * Downloads one file per request on the IntentService worker thread, reading the source URI,
 * target path, Accept header, rejected MIME types and overwrite flag from intent extras. Each
 * stage is reported as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR)
 * that carries the request's own extras. Cancel intents are acted on in onStartCommand on the main
 * thread, which compares them with the running download's URI and timestamp held in volatile
 * fields. A matching cancel flags both the service and the active BroadcastingDownloadCallback,
 * whose onProgress then hands the cancel back to Downloader.
 */
package com.ixlerel.dev2092.app54522;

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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Callback of the current download, replaced on every transfer so that onStartCommand and
     * onDestroy can flag the one in flight.
     */
    BroadcastingDownloadCallback listener;
    /**
     * Assigned in onCreate; every broadcast helper uses it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile; cleared at the start of each request.
     */
    private volatile boolean cancelled;

    /**
     * URI and timestamp of the request being handled, which onStartCommand compares against
     * incoming cancels.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads file over network.
     *
     * @param fromUri               File URI to reproduce on device
     * @param toPath                The path where to save the file
     * @param acceptHeader          the Accept header of the request
     * @param unacceptableMimeTypes the list of unacceptable mime types
     * @param overwrite             Overwrite flag
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File file = null;

        // Returns null without any broadcast when either argument is null.
        if (fromUri == null || toPath == null) {
            return file;
        }

        file = new File(toPath);
        // A directory target gets a name guessed from the URI, so a URI ending in /docs/report.pdf
        // is saved as report.pdf inside it. A null guess throws IllegalArgumentException, which is
        // not caught in this class.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }

        // With overwrite off, an existing file is returned as if it had been downloaded, so
        // onHandleIntent broadcasts DOWNLOADED without any transfer.
        if (false == overwrite && file.exists()) {
            return file;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Sample-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in the finally block frees the lock
                // whatever the acquire count.
                wifiLock.setReferenceCounted(false);
                // keep the Wi-Fi radio awake while downloading
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String absolutePath = file.getAbsolutePath();
            Intent intentLocal = new Intent();
            intentLocal.setAction("com.ixlerel.dev2092.app54522.FileDownloader.broadcast.DOWNLOADING");
            intentLocal.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                intentLocal.putExtras(intent.getExtras());
            }
            intentLocal.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", fromUri);
            intentLocal.putExtra("com.ixlerel.dev2092.app54522.extra.TO_PATH", absolutePath);
            // DOWNLOADING is sent before the transfer and carries the resolved absolute path,
            // which differs from TO_PATH when that was a directory.
            broadcastManager.sendBroadcast(intentLocal);

            // The callback is stored in listener before the transfer so that a cancel arriving
            // mid-download can flag it. It gets a copy of the request intent for its progress
            // broadcasts.
            Downloader.DownloadCallback callback = listener = new BroadcastingDownloadCallback(fromUri, new Intent(intent));
            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, callback);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            //noinspection ConstantConditions
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent intentLocal = new Intent();
        intentLocal.setAction("com.ixlerel.dev2092.app54522.FileDownloader.broadcast.CANCELLED");
        intentLocal.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            intentLocal.putExtras(intent.getExtras());
        }
        intentLocal.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intentLocal);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent intentLocal = new Intent();
        intentLocal.setAction("com.ixlerel.dev2092.app54522.FileDownloader.broadcast.ERROR");
        intentLocal.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            intentLocal.putExtras(intent.getExtras());
        }
        intentLocal.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", fromUri);
        intentLocal.putExtra("com.ixlerel.dev2092.app54522.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intentLocal);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running callback, so the next onProgress call returns
        // true.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were handled in onStartCommand; here they would only report a missing path.
        if ("com.ixlerel.dev2092.app54522.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel stops the download it matched, not the ones queued behind it.
        cancelled = false;
        fromUri = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI");
        // An absent timestamp stays 0, which lets any cancel for this URI match it.
        timestamp = intent.getLongExtra("com.ixlerel.dev2092.app54522.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.ACCEPT_HEADER");
        Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev2092.app54522.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite is on unless the extra says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev2092.app54522.extra.OVERWRITE", true);
        if (fromUri != null && toPath != null) {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked before the result, so a cancelled request never broadcasts
            // DOWNLOADED even when downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }
            if (downloadedFile != null) {
                // broadcast good result
                String absolutePath = downloadedFile.getAbsolutePath();
                Intent intentLocal = new Intent();
                intentLocal.setAction("com.ixlerel.dev2092.app54522.FileDownloader.broadcast.DOWNLOADED");
                intentLocal.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    intentLocal.putExtras(intent.getExtras());
                }
                intentLocal.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", fromUri);
                intentLocal.putExtra("com.ixlerel.dev2092.app54522.extra.TO_PATH", absolutePath);
                broadcastManager.sendBroadcast(intentLocal);
            }
        } else {
            // Reached when the URI or path extra is absent; FROM_URI in this ERROR broadcast may
            // then be null.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev2092.app54522.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI");
                // Example: a download started with timestamp 1000 is matched by a cancel stamped
                // 1000 or 1200, but not by one stamped 900. A zero on either side always matches,
                // and an empty URI string never cancels.
                long cancelTimestamp = intent.getLongExtra("com.ixlerel.dev2092.app54522.extra.TIMESTAMP", 0);
                // a request older than the running download does not cancel it
                boolean match = (cancelTimestamp == 0 || timestamp == 0 || (cancelTimestamp >= timestamp));
                // a cancel request without a URI always cancels
                if ((cancelUri == null) || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && match)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent is queued for onHandleIntent, which passes over the cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges Downloader to local broadcasts. It learns the size through setTotalBytes, sizes the
     * read buffer from it, and turns each progress report into a PROGRESS broadcast until it is
     * cancelled.
     */
    final class BroadcastingDownloadCallback implements Downloader.DownloadCallback {

        /**
         * Set on the main thread by onStartCommand or onDestroy and read on the worker thread in
         * onProgress.
         */
        volatile boolean cancelled;

        /**
         * Stays 0 until setTotalBytes is called, so getBufferSize returns the 2097152-byte floor
         * until then.
         */
        private long totalBytes;

        private String fromUri;
        private Intent originalIntent;

        BroadcastingDownloadCallback(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Buffer is 5% of the total with a 2 MiB floor and an 8 MiB cap; a 100 MB file gets
            // 5 MB, a 10 MB file gets 2 MiB, a 4 GB file 8 MiB.
            return Math.min(Math.max((int) (totalBytes * 0.05), 2097152), 8388608);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and the returned true is how
            // the cancel reaches Downloader.
            if (!cancelled) {
                broadcastProgress(fromUri, downloadedBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

    }

    /**
     * Sends both byte counts so receivers can work out a fraction; for example, 5,000,000 of
     * 20,000,000 bytes is 25%. TOTAL_BYTES is 0 if the size was never set.
     */
    private void broadcastProgress(String fromUri, long downloadedBytes, long totalBytes, Intent intent) {
        Intent intentLocal = new Intent();
        intentLocal.setAction("com.ixlerel.dev2092.app54522.FileDownloader.broadcast.PROGRESS");
        intentLocal.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            intentLocal.putExtras(intent.getExtras());
        }
        intentLocal.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", fromUri);
        intentLocal.putExtra("com.ixlerel.dev2092.app54522.extra.PROGRESS_BYTES", downloadedBytes);
        intentLocal.putExtra("com.ixlerel.dev2092.app54522.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intentLocal);
    }
}
