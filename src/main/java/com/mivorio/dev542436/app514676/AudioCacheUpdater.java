/*
 * Marks one key in a stored audio cache map as downloaded and writes the map back, reporting
 * through local broadcasts. Only the SET_DOWNLOADED action does any work. It needs three non-empty
 * extras: the cache file name, the key and the path. It loads a fresh map from that file, stores
 * the path under the key with its flag set and its state DOWNLOADED, then saves the map. The load
 * and the save each get their own cancel token, published in cancelToken. A CANCEL arriving in
 * onStartCommand on the main thread, or onDestroy, can then stop whichever step is running. Each
 * outcome sends exactly one of the SAVED, CANCELLED or ERROR broadcasts.
 */
package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private boolean foreground;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread sets it and the main thread reads it to cancel. It holds
     * the load token first, then the save token.
     */
    private volatile CancelToken cancelToken;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras into the CANCELLED broadcast, so receivers can tell which key
     * and file it concerns.
     */
    private void sendCancelled(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev542436.app514676.AudioCacheUpdater.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The null check on the extras lets this also report requests that carry no extras at all.
     */
    private  void sendError(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev542436.app514676.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Cancels whichever load or save is still running before the service goes away.
     */
    @Override
    public void onDestroy() {
        if (cancelToken != null) {
            cancelToken.cancel();
            cancelToken = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Breaking out of this block still leaves the foreground state below
        handle:
        if (intent != null){
            final String action = intent.getAction();
            // Set only after a successful save. Paths that leave through break handle have already
            // broadcast, so they skip the error check below.
            boolean success = false;
            if ("com.mivorio.dev542436.app514676.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.AUDIO_CACHE_FILENAME");
                // If the file name, key or path is null or empty, nothing is loaded, and the check
                // at the end sends ERROR.
                if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
                    String key = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.KEY");
                    if ((key != null) && (key.length() > 0)) {
                        String path = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.PATH");
                        if ((path != null) && (path.length() > 0)) {
                            // A new map is built for every request, so its contents come only from
                            // the file loaded next.
                            AudioCacheMap audioCache = new AudioCacheMap();
                            CancelToken loadToken = new CancelSignal();
                            cancelToken = loadToken;
                            try {
                                audioCache.load(this, cacheFileName, loadToken);
                                // When the load was cancelled, the request sends CANCELLED and
                                // stops without writing anything back.
                                if (loadToken.isCancelled()) {
                                    sendCancelled(intent);
                                    cancelToken = null;
                                    break handle;
                                }
                                cancelToken = null;
                            } catch (FileNotFoundException ignore) {

                            } catch (IOException e) {
                                e.printStackTrace();
                                // Any other read failure sends ERROR here and breaks out, so the
                                // final error check does not send a second one.
                                sendError(intent);
                                cancelToken = null;
                                break handle;
                            }
                            // All three calls use the same key: the path is stored, the flag is
                            // set to true and the state is set to DOWNLOADED.
                            audioCache.put(key, path);
                            audioCache.setFlag(key, true);
                            audioCache.setState(key, CacheItem.CacheState.DOWNLOADED);
                            if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
                                CancelToken saveToken = new CancelSignal();
                                // A separate token for the save means a cancel sent after loading
                                // still reaches the running step.
                                cancelToken = saveToken;
                                try {
                                    audioCache.save(this, cacheFileName, saveToken);
                                    // A cancelled save sends CANCELLED only. The break skips both
                                    // the SAVED broadcast and the error check.
                                    if (saveToken.isCancelled()) {
                                        sendCancelled(intent);
                                        break handle;
                                    }
                                    cancelToken = null;

                                    Intent broadcast = new Intent();
                                    broadcast.setAction("com.mivorio.dev542436.app514676.AudioCacheUpdater.broadcast.SAVED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        broadcast.putExtras(intent.getExtras());
                                    }
                                    broadcastManager.sendBroadcast(broadcast);

                                    success = true;
                                } catch (IOException e) {
                                    // success stays false here, so the check below sends ERROR.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Reached when an extra is missing or the save threw an IOException.
                if (!success) {
                    sendError(intent);
                }
            } else if ("com.mivorio.dev542436.app514676.AudioCacheUpdater.action.CANCEL".equals(action)) {

            }
        }
        // Runs after every request, including those that broke out of the labelled block, so the
        // notification is removed in each case.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            // From API 26, each incoming intent shows the saving notification and puts the service
            // in the foreground before the work is queued.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();

            if (action != null) {
                // Cancels the running step, drops the foreground state and stops the service right
                // away on the main thread. The intent is still queued through super.
                if (action.equals("com.mivorio.dev542436.app514676.AudioCacheUpdater.action.CANCEL")) {
                    if (cancelToken != null) {
                        cancelToken.cancel();
                    }
                    stopForeground(true);
                    foreground = false;
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
