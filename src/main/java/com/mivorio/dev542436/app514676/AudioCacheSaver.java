/*
 * Saves one audio cache map to storage in the background and reports the result through local
 * broadcasts. onStartCommand runs on the main thread before each intent is queued. On Android O
 * and later it shows the saving notification in the foreground, and it handles the CANCEL action
 * at once. onHandleIntent then runs the queued intents one at a time on the worker thread. It
 * looks up the map by the FILENAME extra, saves it with a fresh cancel token, and sends CANCELLED,
 * SAVED or ERROR. The only state the two threads share is cancelToken, which lets a CANCEL or
 * onDestroy stop a save that is already running.
 */
package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    /**
     * The channel id and notification id are the same as in AudioCacheUpdater, so both services
     * post to one channel and use one notification slot.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private boolean foreground;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onStartCommand and onDestroy on the main thread, so
     * it is volatile to make the current token visible across threads.
     */
    private volatile CancelToken cancelToken;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so older devices skip this block and never
        // go to the foreground.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Signals a save that may still be running on the worker thread, so it can stop when the
        // service is torn down.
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
        String audioFilename = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.FILENAME");
        // A null map means there is nothing to save, and the intent falls through to the ERROR
        // broadcast.
        AudioCacheMap audioCache = AudioCacheService.getCacheMap(audioFilename);
        boolean success = false;
        if (audioCache != null) {
            if ((audioFilename != null) && (audioFilename.length() > 0)) {
                CancelToken token = new CancelSignal();
                // The token is published before save starts, so a CANCEL that arrives during the
                // save reaches this exact token.
                cancelToken = token;
                try {
                    audioCache.save(this, audioFilename, token);
                    // save returns normally even when it was cancelled, so the token is checked
                    // afterwards to choose between the CANCELLED and SAVED broadcasts.
                    if (token.isCancelled()) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev542436.app514676.AudioCacheSaver.broadcast.CANCELLED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            broadcast.putExtras(intent.getExtras());
                        }
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev542436.app514676.AudioCacheSaver.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            broadcast.putExtras(intent.getExtras());
                        }
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // A cancelled save also counts as success here, so it sends CANCELLED only and
                    // never a second ERROR broadcast.
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when the map is missing, the filename is null or empty, or save threw an
        // IOException.
        if (!success) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev542436.app514676.AudioCacheSaver.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null && intent.getExtras() != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(broadcast);
        }
        // Leaves the foreground after each handled intent, so the notification stays up only while
        // work is queued or running.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                // The flag is set before startForeground, so the worker thread and onDestroy know
                // they must remove the notification.
                foreground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();

            if (action != null) {
                // A CANCEL stops the save in progress, removes the notification and stops the
                // service. The intent is still passed on to super, so it is queued for
                // onHandleIntent as well.
                if (action.equals("com.mivorio.dev542436.app514676.AudioCacheSaver.action.CANCEL")) {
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
