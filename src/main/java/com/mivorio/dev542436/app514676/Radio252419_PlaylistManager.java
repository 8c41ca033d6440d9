/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: load intents read a
 * stored playlist and check its age, expand intents build a fuller playlist from string-array
 * resources, and save intents write the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static helpers. Outcomes go out through LocalBroadcastManager as
 * action-specific broadcasts or BROADCAST_ERROR. A static current playlist is shared: a successful
 * load or expansion replaces it, and expand and save read it, so expanding needs an earlier load.
 * Cancel intents are caught in onStartCommand on the main thread, where they set a flag and stop
 * the active loader or expander.
 */
package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252419_PlaylistManager extends IntentService {

    /**
     * Name of the private SharedPreferences file that holds the persisted status; getKeyPrefix
     * builds a key prefix from it as well.
     */
    private static final String PLAYLIST_MANAGER_PREF = "com.mivorio.dev542436.app514676.Radio252419.PlaylistManager";

    public static final String ACTION_LOAD = "com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.action.SAVE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.broadcast.ERROR";

    private static final String STATUS_PREF = "STATUS";
    /**
     * One day in milliseconds (24*60*60*1000 = 86,400,000), used only when a load intent has no
     * max-age extra; the product still fits in an int before it is widened to long.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static so the playlist outlives each service instance, since an IntentService may be
     * destroyed between intents, and so the static getter and setter can reach it without an
     * instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Radio252419_PlaylistManager() {
        super("Radio252419_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service with a max age of 0, which turns off the
     * staleness check in loadPlaylist so any stored playlist is accepted.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null,
                context, Radio252419_PlaylistManager.class);
        loadIntent.putExtra(Radio252419_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        loadIntent.putExtra(Radio252419_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Keeps the in-memory status and the persisted copy in step; static callers such as getStatus
     * see only the persisted copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS_PREF, status);
    }

    private void saveStatusPref(String pref, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREF,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(pref, value.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // already sees the new value; it runs on the worker thread, not the UI thread.
                settingsEditor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeded and the playlist is young enough,
     * otherwise null. If the loader ends cancelled or failed without throwing, the status is left
     * as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long systemTimeAtCall = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the moment of the call, so the time the load itself
                    // takes does not count. Example: with the one-day default and a timestamp
                    // 90,000,000 ms old, the age exceeds 86,400,000 and the result is STALE. A
                    // negative age (timestamp in the future) is also STALE.
                    long playlistAge = systemTimeAtCall - loader.timestamp;
                    if (maxAgeInMillisecs <= 0
                            || (playlistAge >= 0 && playlistAge <= maxAgeInMillisecs)) {
                        // Playlist within maxAge or no check for age
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast,
                        // so receivers can assume the audio side already has the playlist.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * A null playlist or a null or empty name ends in ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is wrapped in a loader and written, ending in SAVED and a saved
     * broadcast, or in ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist p, String playlistFilename) {
        if (p == null
                || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // This replaces the loader field; the SAVING status set just above is what keeps onDestroy
        // from cancelling this loader mid-write.
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(playlistFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * The current status name is attached so receivers can tell which step failed; the filename
     * and id extras are added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * When the key has never been written, the result is UNKNOWN; a stored name is turned back
     * into the enum with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper client) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = client.getSharedPreferences(PLAYLIST_MANAGER_PREF,
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getKeyPrefix() {
        return PLAYLIST_MANAGER_PREF + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper client) {
        return getStatus(client) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, so they work from any context without a bound
     * instance of this service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper client) {
        PlaylistStatus status = getStatus(client);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper client) {
        PlaylistStatus status = getStatus(client);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, before any intent is handled, so every broadcast sent from
        // onHandleIntent has a broadcaster.
        broadcaster = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING so that a write in progress can
        // finish; otherwise a running or pending load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to one day; createLoadIntent passes 0 instead, which
            // accepts a playlist of any age.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
            // The status is first set to LOADING and then overwritten with ERROR_LOADING, so
            // pollers never see LOADING stay in place for a bad request.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);
            // The result is discarded if the service-wide cancel flag is set or if either worker
            // reports that it was cancelled.
            if (!cancelled
                    && (loader == null || !loader.isCancelled())
                    && (expander == null || !expander.isCancelled())) {
                // A null result means stale, not found, a load error, or a silent failure; the
                // status extra carries which one.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success, so a failed load keeps
                        // whatever was loaded before.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else {
                // Handle cancellation
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist left by an earlier load or expansion; with none
            // present it fails at once with ERROR_EXPANDING.
            final Playlist original = currentPlaylist;
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String original_id = original.id;
            Playlist playlist = null;
            // A missing resource-id extra gives 0, which is passed straight to getStringArray
            // below.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename makes the equals test false, so shouldSave can still be true;
            // savePlaylist then rejects the null name with ERROR_SAVING.
            final boolean shouldSave = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A cancel that arrived before this point stops the expansion before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original_id);
                return;
            } else if (original != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander takes its id and title from the original, and description and
                    // image URL are copied across, so the expanded playlist keeps the original's
                    // identity.
                    expander = new Playlist.PlaylistExpander(original.id, original.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.title = original.title;
                        expander.description = original.description;
                        expander.imageUrl = original.imageUrl;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                }
            }
            // A cancel during expansion wins over a built playlist: the result is dropped and the
            // status becomes CANCELLED_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original_id);
            } else {
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the shared playlist is replaced and the
                    // broadcast goes out, matching the order used for loading.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the expanded broadcast, so receivers get EXPANDED first
                    // and then SAVED or an error.
                    if (shouldSave) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, original_id);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again or switches to ERROR_SAVING; the save uses whatever
            // playlist is current when this intent is handled.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is still busy. The intent is still passed to super and
            // later reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
