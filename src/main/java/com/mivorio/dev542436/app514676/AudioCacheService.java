/*
 * Keeps an in-memory map of audio download entries keyed by source URI, starts downloads through
 * FileDownloader, and has AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater persist, read or
 * patch that map as named cache files. Four inner receivers turn those services' local broadcasts
 * into map state changes and into this service's own ACTION_* broadcasts. activeCount and
 * pendingUrls track downloads in flight. The foreground notification stays up while the count is
 * above zero; when the count returns to zero, the map is saved if it changed since the last save.
 * A static registry maps cache file names to maps: loadCache and mergeIntoCache look maps up
 * there, and startSave registers the map before the saver starts.
 */
package com.mivorio.dev542436.app514676;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each TrackInfoLoader method delegates to the map currently held in cache and returns a neutral
 * value (empty item, false or "") once onDestroy has set cache to null.
 */
public class AudioCacheService extends Service implements TrackInfoLoader
{
    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on only when it names the current
     * cache file, or when its URI has an entry in the current map, so downloads started under
     * another cache file can still update this one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The cache file the download was started under, as named in the broadcast.
            String downloadCacheFile = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.AUDIO_CACHE_FILENAME");
            // True only when the broadcast's cache file equals currentFile; a missing extra gives
            // false, so the decision then rests on hasEntry alone.
            boolean isCurrentCache = downloadCacheFile != null && downloadCacheFile.equals(currentFile);
            if ("com.mivorio.dev542436.app514676.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// Empty or missing URIs are dropped before any map call, because the map is keyed
				// by URI.
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasEntry(fromUri)))
				{
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // pendingUrls is a set, so a URI already added by startDownload is not added
                    // twice. Marking it pending lets the later DOWNLOADED, CANCELLED or ERROR
                    // handling count it off activeCount.
                    addPending(fromUri);
                    sendDownloading(fromUri, toPath);
                }
            }
            if ("com.mivorio.dev542436.app514676.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
                    if (isCurrentCache || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The flag is set before the state changes, so a status listener that
                        // reacts to DOWNLOADED already sees the entry flagged.
                        cache.setFlag(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            // The sender's PendingIntent is fired once the file is in place; if it
                            // was cancelled, the CanceledException is ignored and handling
                            // continues.
                            PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayPendingIntent != null) {
                                try {
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URI is removed from pendingUrls below; reading it
                        // afterwards would always give false for a pending URI, and activeCount
                        // would never drop.
                        boolean isPending = isCurrentCache || isPending(fromUri);
                        // pendingUrls is reset to null when it empties; isPending treats null as
                        // an empty set.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        sendDownloaded(fromUri, toPath);
                        // Each finished pending download releases one showNotification. The count
                        // is clamped at zero because DOWNLOADING can mark a URI pending without
                        // incrementing it. At zero the map is saved if changed, and
                        // stopForeground(true) removes the notification.
                        if (isPending) {
                            --activeCount;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download started under a different cache file can finish after switchTo.
                    // Its result is written into that saved file by AudioCacheUpdater. This runs
                    // in addition to the branch above when the URI also has an entry in the
                    // current map.
                    if (!isCurrentCache) {
						// Update saved cache
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (downloadCacheFile != null && downloadCacheFile.length() > 0 &&
								fromUri != null && fromUri.length() > 0 &&
								path != null && !path.isEmpty()) {
							Intent updaterIntent = new Intent("com.mivorio.dev542436.app514676.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// All extras of the downloader's broadcast, including the autoplay
							// ones, are carried over. The cache file, key and path are then set
							// explicitly under the updater's extra names.
							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUDIO_CACHE_FILENAME", downloadCacheFile);
                            updaterIntent.putExtra("com.mivorio.dev542436.app514676.extra.KEY", fromUri);
							updaterIntent.putExtra("com.mivorio.dev542436.app514676.extra.PATH", path);
							// Started as a foreground service so the updater can run while the app
							// is in the background.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Updates the shared progress notification in place. Missing byte extras default to 0,
            // and both values are cast to int for setProgress.
            if ("com.mivorio.dev542436.app514676.FileDownloader.broadcast.PROGRESS".equals(action)){
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasEntry(fromUri)))
				{
					long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // fileNameOf keeps the part after the last separator, e.g.
                    // "/files/audio/ab12.mp3" becomes "ab12.mp3".
                    String fileName = toPath != null ? fileNameOf(toPath) : "";
                    // The same lazily built builder and notification id are used as by
                    // startForeground, so this replaces the foreground notification rather than
                    // adding a second one.
                    Notification notification = notificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancelled download leaves its entry in CANCELLED state. Only a pending download,
            // or one tagged with the current cache file, lowers activeCount.
            if ("com.mivorio.dev542436.app514676.FileDownloader.broadcast.CANCELLED".equals(action)){
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasEntry(fromUri)))
                {
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // With a message, the error is rebroadcast as ACTION_ERROR with the message under
            // EXTRA_FILE. Without a message, sendError reports an empty file.
            if ("com.mivorio.dev542436.app514676.FileDownloader.broadcast.ERROR".equals(action)){
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasEntry(fromUri)))
                {
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ACTION_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, error);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        sendError();
                    }
                    // Same bookkeeping as for a cancel: remove the URI from pending, count it off,
                    // and at zero save and leave the foreground.
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the file named in savingFile; results for any other name are
     * ignored. After a SAVED, CANCELLED or ERROR, savingFile is cleared so a new save of that name
     * can start, and any pendingFile is then loaded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // Sets lastSaveTime to the time the save started, so changes made while it
                    // ran still count for hasChanges.
                    lastSaveTime = saveStartTime;
					// Rebroadcast to local listeners as ACTION_SAVED with the same file name.
					Intent savedIntent = new Intent();
					savedIntent.setAction(ACTION_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        load(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    sendCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        load(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    sendError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        load(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Two kinds of loads report here. A normal load, started by load(), is tracked in loadingFile.
     * A preload, started by preload() and flagged with MERGE_AND_DELETE, is folded into the
     * current map and then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev542436.app514676.extra.MERGE_AND_DELETE", false);
                // mergeIntoCache returns true only when a registered map exists for a name other
                // than currentFile. Only then is the change time bumped and ACTION_LOADED sent.
                if (mergeAndDelete) {
                    // mergeIntoCache checks for null
                    if (mergeIntoCache(fileName)) {
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(fileName);
                    }
                } else if (fileName != null && fileName.length() > 0) {
                    // Only a load for the file that is still current is applied. loadCache looks
                    // up the registry again: if a map is there, the current map is merged into it
                    // and it becomes current; otherwise an empty map is created and another load
                    // is started.
                    if (fileName.equals(currentFile)) {
                        loadCache(fileName, true);
                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(fileName);
                        loadingFile = "";
                    } else if (fileName.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFile)) {
                    sendCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev542436.app514676.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev542436.app514676.extra.MERGE_AND_DELETE", false);
                // A preload target that does not exist is remembered in preferences, so preload
                // skips that name from then on.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev542436.app514676.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev542436.app514676.extra.MERGE_AND_DELETE", false);
                // Errors from preloads are ignored; only a normal load for the tracked file
                // reports ACTION_ERROR.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater, which patches downloaded entries into cache files
     * other than the current one. A URI that is pending here is counted off exactly as in
     * FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
                    String toPath = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Autoplay extras reach this broadcast only if the updater passes on the
                    // extras copied from the downloader's intent.
                    if (autoplay) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // isPending being true guarantees pendingUrls is non-null here.
                    // ACTION_DOWNLOADED is sent whether or not the URI was pending.
                    if (isPending(fromUri)) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                        sendDownloaded(fromUri, toPath);
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(fromUri, toPath);
                    }
                }
            }
            // Cancel and error only release a pending URI; for a URI that is not pending, nothing
            // is broadcast.
            if ("com.mivorio.dev542436.app514676.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
				{
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.mivorio.dev542436.app514676.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
				{
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

	/**
	 * Receiver for saver results; non-null from onCreate until onDestroy.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in progress, "" when none. It is matched against saver broadcasts and stops
	 * startSave from starting a second save of the same name.
	 */
	private String savingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the normal load in progress, "" when none. load() will not start the same name twice
	 * while this is set.
	 */
	private String loadingFile;
    /**
     * Cache file whose contents the map in cache represents; "" until switchTo or loadCache names
     * one.
     */
    private String currentFile = "";
    /**
     * Loaded and cleared after a save finishes. load() also clears it when it starts that same
     * file.
     */
    private String pendingFile = "";
    LocalBroadcastManager broadcastManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Number of showNotification calls not yet released. The service stays in the foreground while
     * this is above zero.
     */
    private int activeCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set on every map status change and on each load or merge. hasChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Start time of the latest save. It becomes lastSaveTime when that save succeeds.
	 */
	private long saveStartTime;
    /**
     * Shared by every instance of the service. It is created on the first registerCache with a
     * non-empty name, and is a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URIs with a download in flight that must still be counted off activeCount. It is null rather
     * than empty when there are none.
     */
    private Set<String> pendingUrls;

	/**
	 * Actions of the local broadcasts this service sends to its listeners.
	 */
	public static final String ACTION_SAVED = "com.mivorio.dev542436.app514676.AudioCache.broadcast.SAVED";
	public static final String ACTION_LOADED = "com.mivorio.dev542436.app514676.AudioCache.broadcast.LOADED";
	public static final String ACTION_CANCELLED = "com.mivorio.dev542436.app514676.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.mivorio.dev542436.app514676.AudioCache.broadcast.ERROR";
	public static final String ACTION_STATUS_CHANGE = "com.mivorio.dev542436.app514676.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_DOWNLOADING = "com.mivorio.dev542436.app514676.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_DOWNLOADED = "com.mivorio.dev542436.app514676.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DELETED = "com.mivorio.dev542436.app514676.AudioCache.broadcast.DELETED";
	public static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev542436.app514676.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Actions accepted by onStartCommand.
     */
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev542436.app514676.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev542436.app514676.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev542436.app514676.AudioCache.action.SET_ITEM";
	public static final String ACTION_START = "com.mivorio.dev542436.app514676.AudioCache.action.START";
    public static final String ACTION_DELETE = "com.mivorio.dev542436.app514676.AudioCache.action.DELETE";

    /**
     * Extra keys shared with the downloader, saver, loader and updater intents, and with this
     * service's own broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev542436.app514676.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev542436.app514676.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev542436.app514676.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev542436.app514676.extra.TOTAL_BYTES";
	public static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.extra.FILENAME";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev542436.app514676.extra.OVERWRITE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev542436.app514676.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev542436.app514676.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT";

	public static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.extra.STATUS";
	public static final String EXTRA_FILE = "com.mivorio.dev542436.app514676.extra.FILE";
	
    /**
     * Called by a map when it evicts an entry. deleted tells whether the entry's file was removed;
     * on failure, an ACTION_ERROR with a readable message is sent instead of ACTION_DELETED.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {

        @Override
        public void onEvicted(String key, String path, boolean deleted)
        {
            if (deleted) {
                sendDeleted(key, path);
            } else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Every map this service creates gets this same value as its size argument.
     */
    static int cacheSize()
    {
        return 1024;
    }
    /**
     * Field initializers run in declaration order. evictionListener is declared above, so it is
     * already set when this map is built; moving this line above it would pass null.
     */
    private AudioCacheMap cache = new AudioCacheMap(cacheSize(), evictionListener);
    private StatusListener statusListener;

    /**
     * Returns CacheItem.empty() instead of null after onDestroy, so callers need no null check.
     */
    @Override
    public final CacheItem getItem(String key)
    {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final void setState(String key, CacheItem.CacheState state)
    {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    @Override
    public final void setSize(String key, int size)
    {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    @Override
    public final void setSizeWithState(String key, int size, CacheItem.CacheState state)
    {
        if (cache != null) {
            cache.setSizeWithState(key, size, state);
        }
    }

    @Override
    public final void setFlag(String key, boolean flag)
    {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    /**
     * Every state change in the current map marks the map as changed for hasChanges. It is
     * rebroadcast as ACTION_STATUS_CHANGE with the state's enum name and the key, then forwarded
     * to statusListener if one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();
			Intent statusIntent = new Intent();
			statusIntent.setAction(ACTION_STATUS_CHANGE);
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra(EXTRA_STATUS, state.name());
			statusIntent.putExtra(EXTRA_FILE, key);
			broadcastManager.sendBroadcast(statusIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    @Override
    public final boolean isCached(String key)
    {
        if (cache != null) {
            return cache.isCached(key);
        } else {
            return false;
        }
    }

    @Override
    public final String getPath(String key)
    {
        if (cache != null) {
            return cache.getPath(key);
        } else {
            return "";
        }
    }

    @Override
    public final boolean hasEntry(String key)
    {
        if (cache != null) {
            return cache.hasEntry(key);
        } else {
            return false;
        }
    }

    @Override
    public final String getFileName(String key)
    {
        if (cache != null) {
            return cache.getFileName(key);
        } else {
            return "";
        }
    }

    /**
     * "" when there is no map; getCachePath then yields a path starting with "/".
     */
    public final String getCacheDirectory()
    {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Full path of a cache file name (a CacheItem's fileName) in the cache directory.
     */
    public final String getCachePath(String fileName)
    {
        // Example: directory "/files/audio" and fileName "ab12.mp3" give "/files/audio/ab12.mp3".
        return getCacheDirectory() + "/" + fileName;
    }

    /**
     * Plain download: keep an existing cached file, no autoplay.
     */
    public final boolean download(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused by every progress update. Content text and progress are overwritten on
     * each use. The "audio_cache" channel it names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder notificationBuilder() {
		if (notificationBuilder == null) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
			notificationBuilder = builder
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
        return notificationBuilder;
    }

    private void showNotification(Notification notification)
    {
        // Paired with the decrement when a pending download finishes, is cancelled or fails, or
        // when startDownload starts no download.
        // startDownload calls this before its argument, cache and network checks, so every call
        // for a URI not already pending raises the count and enters the foreground.
        ++activeCount;
        // Each call reposts the foreground notification under the same id that the progress
        // updates use.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Releases one showNotification. The notification is removed only when no other download still
     * holds the count.
     */
    private void hideNotification()
    {
        --activeCount;
        if (activeCount <= 0) {
            activeCount = 0;
            stopForeground(true);
        }
    }

    /**
     * A null map removes the name from the registry; a null or empty name is ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for a name with no map.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap cacheMap = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(fileName);
        }
        return cacheMap;
    }

    /**
     * Returns true if the URI is already pending, already cached with its file present, or if a
     * download was started. Returns false for a null or empty URI, when there is no map, or when
     * the network is unavailable. Example: a cached URI whose file was deleted from disk falls
     * through to the network check and is downloaded again.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent)
	{
        // A second request for an in-flight URI changes nothing and raises no count.
        if (isPending(fromUri)) {
            return true;
        }
		// The notification is shown before any check, so every path below that starts no download
		// must call hideNotification to undo the increment.
		showNotification(notificationBuilder().setContentText("").build());
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			// A cached entry is trusted only if its file still exists. The state is reset to READY
			// and ACTION_ALREADY_IN_CACHE is sent.
			if (!overwrite && cache.isCached(fromUri)) {
                String path = cache.getPath(fromUri);
                if (new File(path).exists()) {
                    cache.setState(fromUri, CacheItem.CacheState.READY);
					sendAlreadyInCache(fromUri, path);
                    hideNotification();
                    return true;
                }
            }
            if (NetworkState.isAvailable()) {
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Ensures the destination directory exists before the downloader writes into it.
                File parent = new File(cache.getDirectory());
                parent.mkdirs();
                // The generated name is stored on the entry first, so getPath below returns the
                // destination for this download.
                String hash = cache.createFileName(fromUri);
                cache.setFileName(fromUri, hash);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the cache file current now, so the receivers can tell
                // whether a later result belongs to the live map or must go to AudioCacheUpdater.
                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayPendingIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayPendingIntent);
                }
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                // Responses of type text/html are listed as unacceptable for the downloader.
                downloadIntent.putStringArrayListExtra("com.mivorio.dev542436.app514676.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Only a started download is marked pending; that pending mark is what later lets
                // the finish, cancel or error handling lower activeCount.
                addPending(fromUri);
                return true;
            }
		}
        hideNotification();
        return false;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile.
     */
    private void save(String fileName)
    {
        startSave(fileName, cache);
    }

	/**
	 * If the registry already holds a map for fileName, that map is adopted: listeners are
	 * attached and, when mergeCurrentCache is set, the current map is merged into it. Otherwise an
	 * empty map is registered and a load is started; its LOADED broadcast calls this again.
	 * currentFile is updated in both cases.
	 */
	private void loadCache(String fileName, boolean mergeCurrentCache)
	{
		AudioCacheMap newCache = getCacheMap(fileName);
		if (newCache == null) {
			cache = new AudioCacheMap(cacheSize(), evictionListener);
			cache.statusListener = cacheStatusListener;
			registerCache(fileName, cache);
			load(fileName);
		} else {
			// A map taken from the registry may have been set up elsewhere, so this service's
			// listeners are attached before it becomes current.
			newCache.evictionListener = evictionListener;
			newCache.statusListener = cacheStatusListener;
			if (mergeCurrentCache && cache != null && newCache != cache) {
				newCache.merge(cache);
			}
			cache = newCache;
		}
		currentFile = fileName;
	}

    /**
     * Folds the registered map for another file into the current state. The current map is merged
     * into it, it becomes the map for currentFile, and the other file is deleted from app storage,
     * marked not found and unregistered. Returns false when fileName is empty, equals currentFile,
     * or has no registered map.
     */
    private boolean mergeIntoCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
            AudioCacheMap newCache = getCacheMap(fileName);
            if (newCache != null) {
                if (newCache != null) {
                    newCache.evictionListener = evictionListener;
                    newCache.statusListener = cacheStatusListener;
                    if (newCache != cache && cache != null) {
                        newCache.merge(cache);
                    }
                    cache = newCache;
                    // Re-registered under currentFile so a later save or lookup for the current
                    // file finds the merged map.
                    registerCache(currentFile, cache);
                }
                // The preloaded file lives in the app's private files directory. It is deleted
                // asynchronously and the result is not used.
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean success)
                        {
                        }
                    }).execute(path);
                }
                // Marked so preload will not try this name again.
                markNotFound(AudioCacheService.this, fileName);
                registerCache(fileName, null);
                return true;
            }
        }
        return false;
    }

	/**
	 * Starts AudioCacheLoader for fileName unless that same name is already loading. loadingFile
	 * is set before the start so the loader's broadcasts can be matched.
	 */
	final void load(String fileName)
	{
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
			Intent startLoadIntent = new Intent(this, AudioCacheLoader.class);
			startLoadIntent.putExtra(EXTRA_FILENAME, fileName);
			loadingFile = fileName;
			startService(startLoadIntent);
			if (fileName.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

    /**
     * fileName must not be null, since length() is called on it. Names marked not found and the
     * current file are skipped. The load is flagged MERGE_AND_DELETE, so its result is merged into
     * the current map rather than replacing it.
     */
    public final void preload(String fileName)
    {
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound && !fileName.equals(currentFile)) {
                Intent startLoadIntent = new Intent(this, AudioCacheLoader.class);
                startLoadIntent.putExtra(EXTRA_FILENAME, fileName);
                startLoadIntent.putExtra("com.mivorio.dev542436.app514676.extra.MERGE_AND_DELETE", true);
                startService(startLoadIntent);
            }
        }
    }

    /**
     * Several cases. Same name: nothing happens. A named current file: the current map is
     * registered and saved, then the new file is loaded without merging. No current name yet: the
     * new file is loaded and merged with the map built so far. No map at all: the file is loaded
     * without merging.
     */
    public final void switchTo(String fileName)
	{
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFile)) {
					return;
				}
				if (currentFile != null && currentFile.length() > 0) {
					registerCache(currentFile, cache);
					save(currentFile);
				} else {
					loadCache(fileName, true);
					return;
				}
			}
			loadCache(fileName, false);
		}
	}

	/**
	 * Registers the map under fileName before starting the saver, so the map stays reachable in
	 * the registry even after this service drops its reference. A call for the name already saving
	 * is ignored. A call for another name replaces savingFile, so results of the earlier save no
	 * longer match in AudioCacheSaverReceiver.
	 */
	private void startSave(String fileName, AudioCacheMap cache)
	{
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
			Intent startSaveIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(fileName, cache);
			startSaveIntent.putExtra(EXTRA_FILENAME, fileName);
			savingFile = fileName;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, startSaveIntent);
		}
	}

    /**
     * Writes "notfound_" + name as true in the private "AudioCacheService" preferences that
     * preload reads. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String name)
    {
        if (name != null && name.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                if (sharedPreferencesEditor != null) {
                    sharedPreferencesEditor.putBoolean("notfound_" + name, true);
                    sharedPreferencesEditor.apply();
                }
            }
        }
    }

    /**
     * Saves only under currentFile; when currentFile is empty, startSave does nothing.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * The set is created on first use; adding a URI that is already present leaves one copy.
     */
    private void addPending(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    /**
     * A backslash is used as the separator only if there is no forward slash. Example:
     * "a\\b/c.mp3" gives "c.mp3" and "a\\b.mp3" gives "b.mp3". A string with neither separator is
     * returned whole.
     */
    private static String fileNameOf(String fromPath) {
        if (fromPath == null) {
            return "";
        }
        int lastSlashPosition = fromPath.lastIndexOf('/');
        if (lastSlashPosition < 0) {
            lastSlashPosition = fromPath.lastIndexOf('\\');
        }
        if (lastSlashPosition >= 0) {
            fromPath = fromPath.substring(lastSlashPosition + 1);
        }
        return fromPath;
    }

	/**
	 * The senders below broadcast only through LocalBroadcastManager, so only receivers in this
	 * app process get them.
	 */
	final void sendLoaded(String fileName)
	{
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(ACTION_LOADED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	final void sendCancelled(String fileName)
	{
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction(ACTION_CANCELLED);
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(cancelledIntent);
	}

    /**
     * Sends EXTRA_FILE as "", so listeners cannot tell which file failed.
     */
    final void sendError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(errorIntent);
    }

	/**
	 * Carries both the key and a readable message. Used for eviction failures and failed deletes.
	 */
	final void sendErrorMessage(String key, String errorMessage)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		errorIntent.putExtra(EXTRA_FILE, key);
		broadcastManager.sendBroadcast(errorIntent);
	}

    final void sendDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a successful delete or an eviction that removed the file.
     */
    final void sendDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

	private void sendDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

    private void sendAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false when there is no map, the key is empty, the network is unavailable, or the key
     * is not cached. Otherwise it returns true at once; whether the file was actually removed is
     * reported later by ACTION_DELETED or ACTION_ERROR. An entry whose file is already gone is
     * reset to unflagged READY on the spot.
     */
    public final boolean delete(final String key)
    {
		if (cache == null || key == null || key.length() == 0 || !NetworkState.isAvailable() || !cache.isCached(key))
			return false;
        final String cachedPath = cache.getPath(key);
        if (cachedPath != null && cachedPath.length() > 0) {
			if (new File(cachedPath).exists())
			{
				FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback()
				{

					@Override
					public void onResult(boolean success)
					{
						// Runs after the delete task finishes and uses whatever map is current
						// then. After switchTo that may be another file's map; after onDestroy
						// there is none, and only the broadcast is sent.
						if (success) {
							if (AudioCacheService.this.cache != null) {
								AudioCacheService.this.cache.setFlag(key, false);
								AudioCacheService.this.cache.setState(key, CacheItem.CacheState.READY);
							}
							sendDeleted(key, cachedPath);
						} else {
							sendErrorMessage(key, getString(R.string.unable_to_delete_file, cachedPath));
						}
					}
				});
				fileDeleteTask.execute(cachedPath);
			} else {
				AudioCacheService.this.cache.setFlag(key, false);
				AudioCacheService.this.cache.setState(key, CacheItem.CacheState.READY);
			}
        }
        return true;
    }

	/**
	 * Each receiver is registered at most once, guarded by its null check, and its tracking name
	 * is reset to "". The notification channel must exist before any foreground notification is
	 * posted on Android O and later.
	 */
	@Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing or shared EMPTY map with a fresh one so the listener can be attached
        // below.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheSize(), evictionListener);
        }
        cache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev542436.app514676.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev542436.app514676.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev542436.app514676.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev542436.app514676.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev542436.app514676.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev542436.app514676.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev542436.app514676.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev542436.app514676.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, saverFilter);
			savingFile ="";
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev542436.app514676.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev542436.app514676.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.mivorio.dev542436.app514676.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev542436.app514676.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			loadingFile = "";
		}
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev542436.app514676.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
	}

	/**
	 * Every start intent must carry an action, since equals is called on it directly. Work is
	 * dispatched by action, and unknown actions are ignored.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// Nothing to do
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A save request without a file name falls back to the current file.
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
				fileName = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With EXTRA_ONLY_IF_CHANGED, the save is skipped when nothing changed since the last
			// successful save.
			if (!onlyIfChanged || hasChanges()) {
				save(fileName);
			}
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, overwrite, autoplay, autoplayPendingIntent);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A load request without a file name reloads the current file.
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
				fileName = currentFile;
			}
			load(fileName);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// Not handled
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            delete(fromUri);
		}
        // The system is not asked to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no result arrives while the map is being released.
     * saveIfChanged runs before cache is cleared; startSave registers the map, so the saver can
     * still reach it afterwards.
     */
    @Override
    public void onDestroy()
    {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver= null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
		if (cache != null) {
			// Listeners are detached so a map kept in the static registry does not call back into
			// this destroyed service.
			cache.evictionListener = null;
			cache.statusListener = null;
		}
		cache = null;
		super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Example: a save starts at 1000, a change lands at 1200, and the save succeeds. lastSaveTime
     * becomes 1000, and 1200 > 1000 keeps the change unsaved.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

	/**
	 * A null key or a null set gives false.
	 */
	final boolean isPending(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
	}
	
    /**
     * Asks FileDownloader to cancel only entries that are QUEUED or DOWNLOADING. activeCount and
     * pending state are adjusted later, when the CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(downloadIntent);
            }
        }
    }
	
}
