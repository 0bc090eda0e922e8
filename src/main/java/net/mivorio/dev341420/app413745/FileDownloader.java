/*
 * Runs queued downloads one at a time on an IntentService worker thread and reports each stage as
 * a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads
 * the request extras, resets the per-download state and calls downloadFile. downloadFile holds a
 * Wi-Fi lock around Downloader.download and passes progress through a DownloadListener. Cancel
 * requests arrive in onStartCommand on the main thread, where they are matched against the running
 * download's URI and timestamp and set the shared volatile cancelled flags that the worker and the
 * listener read. cancelBroadcast keeps one download from getting two CANCELLED broadcasts.
 */
package net.mivorio.dev341420.app413745;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * File downloader. Downloads a file in the background and broadcasts its progress.
 * Supports {@link #onStartCommand} with a cancel action so that it may be halted.
 */

public class FileDownloader extends IntentService {

    /**
     * Per-download listener handed to Downloader; it keeps the total size, the source URI and a
     * copy of the request intent so that progress broadcasts carry the caller's extras.
     */
    final class DownloadListener implements Downloader.DownloadListener {
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        // Set on the main thread and read by onProgress on the worker thread.
        volatile boolean cancelled;

        DownloadListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes (long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Broadcasts only while not cancelled and returns the cancelled flag, so each progress
         * call tells the downloader whether a cancel has arrived.
         */
        @Override
        public final boolean onProgress (long progressBytes) {

            if (!cancelled)
                broadcastProgress (fromUri, progressBytes, totalBytes, originalIntent);

            return cancelled;
        }

        @Override
        public final int getBufferSize () {
            // Five percent of the total size, but never less than 2,097,152 bytes: a
            // 100,000,000-byte file gives 5,000,000, while a 10,000,000-byte file gives 500,000
            // and so 2,097,152. Until setTotalBytes is called totalBytes is 0, which also yields
            // 2,097,152.
            return Math.max ((int) (totalBytes * 0.05), 2097152);
        }
    }

    /**
     * Local broadcasts reach only receivers in this process; it is set in onCreate, before any
     * intent is handled.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Listener of the current download, kept so that onStartCommand and onDestroy can flag it as
     * cancelled.
     */
    DownloadListener progressListener;

    /**
     * The worker writes the URI and timestamp of the running download, and cancel handling reads
     * them on the main thread; a timestamp of 0 means the request gave none.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    // Set once onStartCommand has broadcast CANCELLED, so the worker does not broadcast it again.
    private volatile boolean cancelBroadcast;


    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service flags the running download, so the worker sees the cancel and
        // broadcasts CANCELLED if onStartCommand has not already done so.
        cancelled = true;

        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        String action;
        if (intent != null && (action = intent.getAction()) != null && action.equals ("net.mivorio.dev341420.app413745.FileDownloader.action.CANCEL")) {

            String neededUri = intent.getStringExtra ("net.mivorio.dev341420.app413745.extra.FROM_URI");

            long cancelTimestamp = intent.getLongExtra ("net.mivorio.dev341420.app413745.extra.TIMESTAMP", 0L);
            // A cancel counts as older when both timestamps are set and it predates the running
            // download: a cancel stamped 150 against a download stamped 200 is ignored. If either
            // value is 0 the check is off.
            boolean older = (cancelTimestamp != 0L && timestamp != 0L && cancelTimestamp < timestamp);

            // A cancel without FROM_URI cancels whatever runs. A cancel with a URI needs an exact
            // match with the running download's URI and must not be older. An empty URI cancels
            // nothing.
            if (neededUri == null || (neededUri.length () > 0 && neededUri.equals(fromUri) && !older)) {
                cancelled = true;

                if (progressListener != null)
                    progressListener.cancelled = true;

                broadcastCancelled(fromUri, intent);
                cancelBroadcast = true;

                // Only a cancel of whatever runs stops the service; stopping it drops the
                // downloads queued behind this one.
                if (neededUri == null)
                    stopSelf ();
            }
        }

        // Every intent is passed on, cancels included, so IntentService queues each one for
        // onHandleIntent.
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent) {

        // A CANCEL was handled in onStartCommand; IntentService queues it here as well.
        if ("net.mivorio.dev341420.app413745.FileDownloader.action.CANCEL".equals (intent.getAction ())) return;
        // A cancel of the previous download does not carry over to this one.
        cancelled = false;
        cancelBroadcast = false;
        // Kept in fields so that a cancel arriving on the main thread can be matched against this
        // download.
        fromUri = intent.getStringExtra ("net.mivorio.dev341420.app413745.extra.FROM_URI");
        timestamp = intent.getLongExtra ("net.mivorio.dev341420.app413745.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra ("net.mivorio.dev341420.app413745.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra ("net.mivorio.dev341420.app413745.extra.ACCEPT_HEADER");
        ArrayList <String> unacceptableMimeTypes = intent.getStringArrayListExtra ("net.mivorio.dev341420.app413745.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the OVERWRITE extra, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra ("net.mivorio.dev341420.app413745.extra.OVERWRITE", true);

        // With no source or no target there is nothing to download, so only an ERROR broadcast
        // goes out.
        if (fromUri == null || toPath == null) {
            broadcastError (fromUri, getString (R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // DOWNLOADED goes out only when not cancelled and a file came back; a failed download has
        // already broadcast ERROR and returned null. When onDestroy did the cancelling, no
        // CANCELLED has been sent yet, so it is sent here.
        if (!cancelled) {
            if (file != null)
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);

        } else if (!cancelBroadcast)
            broadcastCancelled(fromUri, intent);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {

        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File (toPath);
        // A directory target gets a file name that URLUtil.guessFileName derives from the URI, and
        // the file is placed inside that directory.
        if (toFile.isDirectory ()) {

            String filename = URLUtil.guessFileName (fromUri, null, null);

            if (filename == null)
                throw new IllegalArgumentException (getString (R.string.unable_to_determine_filename));

            toFile = new File (toFile, filename);
        }

        // an existing file is kept unless it may be overwritten
        if (!overwrite && toFile.exists ())
            return toFile;

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext ().getSystemService (Context.WIFI_SERVICE))
                .createWifiLock (WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it
                // however many times acquire ran.
                wifiLock.setReferenceCounted (false);
                try {
                    // A device that cannot hold the lock throws UnsupportedOperationException, and
                    // the download still goes ahead without the lock.
                    wifiLock.acquire ();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace ();
                }
            }

            String absoluteFilename = toFile.getAbsolutePath ();

            broadcastDownloading (fromUri, absoluteFilename, originalIntent);

            // A fresh listener for each download, stored in the field so cancels can reach it; the
            // intent copy keeps the request's extras for progress broadcasts.
            progressListener = new DownloadListener(fromUri, new Intent(originalIntent));

            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

            return toFile;

        } catch (IOException e) {
            e.printStackTrace ();
            // An I/O failure is reported as ERROR with the exception's message, and the method
            // then falls through to return null.
            broadcastError (fromUri, e.getMessage(), originalIntent);

        } finally {
            // Runs on every exit path, including exceptions not caught here.
            if (wifiLock != null && wifiLock.isHeld ())
                wifiLock.release ();
        }

        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {

        Intent intent = new Intent ();

        intent.setAction ("net.mivorio.dev341420.app413745.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory (Intent.CATEGORY_DEFAULT);

        // Receivers get every extra of the request; FROM_URI and TO_PATH are put after them, so
        // these two values win over any the request carried.
        if (originalIntent != null)
            intent.putExtras (originalIntent.getExtras ());

        intent.putExtra ("net.mivorio.dev341420.app413745.extra.FROM_URI", fromUri);
        intent.putExtra ("net.mivorio.dev341420.app413745.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast (intent);
    }

    private void broadcastProgress (String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {

        Intent intent = new Intent ();

        intent.setAction ("net.mivorio.dev341420.app413745.FileDownloader.broadcast.PROGRESS");
        intent.addCategory (Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            intent.putExtras (originalIntent.getExtras ());

        intent.putExtra ("net.mivorio.dev341420.app413745.extra.FROM_URI", fromUri);
        intent.putExtra ("net.mivorio.dev341420.app413745.extra.PROGRESS_BYTES", progressBytes);
        // TOTAL_BYTES is whatever setTotalBytes last stored, or 0 if it was never called.
        intent.putExtra ("net.mivorio.dev341420.app413745.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast (intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {

        Intent intent = new Intent ();

        intent.setAction ("net.mivorio.dev341420.app413745.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            intent.putExtras (originalIntent.getExtras ());

        intent.putExtra ("net.mivorio.dev341420.app413745.extra.FROM_URI", fromUri);
        intent.putExtra ("net.mivorio.dev341420.app413745.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast (intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {

        Intent intent = new Intent ();

        intent.setAction ("net.mivorio.dev341420.app413745.FileDownloader.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            intent.putExtras (originalIntent.getExtras ());

        intent.putExtra ("net.mivorio.dev341420.app413745.extra.FROM_URI", fromUri);
        // The message may be null, because an IOException can carry no message.
        intent.putExtra ("net.mivorio.dev341420.app413745.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast (intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {

        Intent intent = new Intent ();

        intent.setAction ("net.mivorio.dev341420.app413745.FileDownloader.broadcast.CANCELLED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);

        // A cancel request may come with no extras at all.
        if (originalIntent != null && originalIntent.getExtras () != null)
            intent.putExtras (originalIntent.getExtras ());

        // This is the URI of the running download passed in by the caller, not the one in the
        // cancel request; it is null if nothing has run yet.
        intent.putExtra ("net.mivorio.dev341420.app413745.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast (intent);
    }
}
