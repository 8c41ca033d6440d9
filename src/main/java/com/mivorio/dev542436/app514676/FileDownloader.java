package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads run one intent at a time on the IntentService worker thread, while cancel requests
 * arrive through onStartCommand on the main thread; the shared fields are volatile for that
 * reason.
 */
public class FileDownloader extends IntentService {
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String downloadUri;
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() { super("FileDownloader"); }

    /**
     * @param fromUri The URL of a file to download.
     * @param toPath A local path for the saved file.  Can either point to a name for a new file, or to an existing directory to which the file would be saved with a name based on the URL.
     * @param acceptHeader A value for the Accept HTTP request header.
     * @param unacceptableMimeTypes If the download has one of the listed mime types it fails.  Can be <code>null</code> to allow all mime types.
     * @param overwrite If true an existing file at toPath is replaced; if false the existing file is returned as is.
     * @param sourceIntent The Intent that specified the original request to download the file.
     * @return A File representing the saved file, or <code>null</code> if the file was not saved, such as when there was an IOException.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File result=null;
        if (fromUri!=null && toPath!=null) {
            IOException exception = null;
            File parentDir = new File(toPath);
            // An existing directory gets a name guessed from the URL; any other path, existing or
            // not, is used as the target file itself.
            if (parentDir.isDirectory()) {
                // Get the file name from the download link
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename==null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                result = new File(parentDir, filename);
            }
            else {
                // Use the alternate filename for this download.
                result = new File(toPath);
            }

            // With overwrite false and the file already present, the existing path is returned
            // with no request and no DOWNLOADING broadcast.
            if (overwrite || ! result.exists()) {
                WifiManager wm = (WifiManager)(getApplicationContext().getSystemService(WIFI_SERVICE));
                WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Examplesoft-FileDownloader");
                try {
                    if (wl!=null) {
                        // Without reference counting, one release frees the lock however often it
                        // was acquired.
                        wl.setReferenceCounted(false);
                        try {
                            wl.acquire();
                        } catch (UnsupportedOperationException e) {
                            // A failed acquire is only logged, and the download goes on without
                            // the lock.
                            e.printStackTrace();
                        }
                    }
                    // DOWNLOADING is sent before the connection opens, so an ERROR broadcast can
                    // still follow it.
                    sendDownloadingBroadcast(fromUri, result.getAbsolutePath(), sourceIntent);
                    DownloadProgressListener listener =
                            (progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent)));
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection con = HttpDownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    // A null connection raises no IOException, so the planned File is still
                    // returned.
                    if (con != null) {
                        // Check the response media type.
                        if (unacceptableMimeTypes==null || ! HttpDownloadHelper.hasContentTypeIn(con, unacceptableMimeTypes)) {
                            HttpDownloadHelper.download(con, result, listener);
                        }
                        else {
                            // Raised as an IOException so the handler below sends ERROR and the
                            // result becomes null.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                    }
                } catch (IOException e) {
                    exception = e;
                    e.printStackTrace();
                    sendErrorBroadcast(fromUri, e.getMessage(), sourceIntent);
                }
                finally {
                    // Release the wifi lock no matter what
                    if (wl != null) {
                        if (wl.isHeld()) {
                            wl.release();
                        }
                    }
                }
                if (exception != null) {
                    // keep null result, because the download was unsuccessful
                    result = null;
                }
            }
        }
        return result;
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542436.app514676.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copy the extra data from the source Intent to allow more caller info
        if (sourceIntent!=null) {
            intent.putExtras(sourceIntent);
        }
        // The caller's extras go in first so FROM_URI and TO_PATH here replace any keys of the
        // same name.
        intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev542436.app514676.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542436.app514676.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copy the extra data from the source Intent to allow more caller info
        if (sourceIntent!=null) {
            intent.putExtras(sourceIntent);
        }
        intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542436.app514676.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copy the extra data from the source Intent to allow more caller info
        if (sourceIntent!=null) {
            intent.putExtras(sourceIntent);
        }
        intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // Flagging the listener stops PROGRESS broadcasts and makes onProgress return true from
        // the next call on.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {
        // Stored so that onStartCommand can match a cancel request against the download in
        // progress.
        downloadUri = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.FROM_URI");
        // The timestamp lets cancel requests that are older than this download be ignored.
        timestamp = intent.getLongExtra("com.mivorio.dev542436.app514676.extra.TIMESTAMP", 0);
        String saveToPath = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimetypes = intent.getStringArrayListExtra("com.mivorio.dev542436.app514676.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are replaced unless the caller passes false.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev542436.app514676.extra.OVERWRITE", true);
        if (downloadUri != null && saveToPath!=null) {
            File result = downloadFile(downloadUri, saveToPath, acceptHeader, unacceptableMimetypes, overwrite, intent);
            // A cancelled download reports the cancellation instead of the result.
            if (cancelled) {
                sendCancelledBroadcast(downloadUri, intent);
            }
            else if (result != null) {
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.mivorio.dev542436.app514676.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Copy the extra data from the source Intent to allow for callbacks to carry caller info
                if (intent!=null) {
                    downloadedIntent.putExtras(intent);
                }
                downloadedIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", downloadUri);
                downloadedIntent.putExtra("com.mivorio.dev542436.app514676.extra.TO_PATH", result.getAbsolutePath());
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
        else {
            // With a missing URI or path, nothing is downloaded and FROM_URI in the ERROR
            // broadcast may be null.
            sendErrorBroadcast(downloadUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here, before the intent is queued, so it takes effect while
            // onHandleIntent is still busy with a download.
            if (action!=null && action.equals("com.mivorio.dev542436.app514676.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.FROM_URI");
                // A cancel request older than the current download is ignored.
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev542436.app514676.extra.TIMESTAMP", 0);
                // A zero timestamp on either side skips the age check. Otherwise a cancel stamped
                // 1000 is ignored while a download stamped 1500 runs; one stamped 1500 or later
                // cancels it.
                boolean cancelNotOlder = (cancelTimestamp==0 || timestamp==0) ? true : (cancelTimestamp >= timestamp);
                // A cancel without FROM_URI stops whatever is running, an empty FROM_URI stops
                // nothing, and any other value must equal the current download's URI.
                if (cancelUri==null || (cancelUri.length()>0 && cancelUri.equals(downloadUri) && cancelNotOlder)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    sendCancelledBroadcast(downloadUri, intent);
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadProgressListener implements HttpDownloadHelper.ProgressListener {
        private String fromUri;
        private long totalBytes;
        boolean cancelled;
        private Intent sourceIntent;
        /**
         * Constructor.
         * @param fromUri The URL of the file being downloaded.
         */
        DownloadProgressListener(String fromUri, Intent sourceIntent) {
            super();
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        /**
         * For example, a 100 MB file gives 5 MB chunks, while a 10 MB file or an unknown size of 0
         * gives the 2 MB floor.
         */
        @Override public final int getChunkSize() {
            // Get 5% of the total filesize, at least 2MB
            return Math.max((int)(0.05d * totalBytes), 2*1024*1024);
        }

        @Override public final boolean onProgress(long progressBytes) {
            if (! cancelled) {
                FileDownloader.this.sendProgressBroadcast(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            // Once cancelled, no PROGRESS broadcast is sent and true is returned.
            return cancelled;
        }

        @Override public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Sends a broadcast with information about recent download progress.
     * @param fromUri The URL of the file being downloaded.
     * @param progressBytes Number of bytes downloaded so far
     * @param totalBytes Total number of bytes in the file being downloaded
     */
    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542436.app514676.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copy the extra data from the source Intent to allow for callbacks to carry caller info
        if (sourceIntent!=null) {
            intent.putExtras(sourceIntent);
        }
        intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev542436.app514676.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev542436.app514676.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
