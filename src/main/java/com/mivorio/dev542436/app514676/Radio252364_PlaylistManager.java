/*
 * Runs playlist loading, expanding and saving as commands queued on the IntentService worker
 * thread, with onHandleIntent choosing the work by intent action. Each step reports its progress
 * through setStatus, which updates the volatile status field and a copy in private
 * SharedPreferences, so the static isLoading, isBusy and readStatus helpers can query it from
 * other components. Outcomes go out as local broadcasts carrying the filename, the playlist id or
 * the status name. The static loadedPlaylist holds what the last load or expansion produced, and
 * EXPAND and SAVE read it, so a successful load has to come first. Cancel requests arrive through
 * onStartCommand on the main thread and set flags that the worker checks.
 */
package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the
 * outcome through local broadcasts.
 */
public class Radio252364_PlaylistManager extends IntentService {

    /**
     * onHandleIntent and onStartCommand compare incoming actions with equals, so senders must
     * build them from this prefix, which getActionPrefix exposes.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev542436.app514676.Radio252364.PlaylistManager.";

    // Extras use a prefix without the radio component.
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev542436.app514676.PlaylistManager.";

    /**
     * saveStatusPref and readStatus must use the same file and key, or readStatus falls back to
     * UNKNOWN.
     */
    private static final String PREFS_NAME = "com.mivorio.dev542436.app514676.Radio252364.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Receivers of ERROR and PLAYLIST_NOT_LOADED find the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_ACTION_PREFIX =
            "com.mivorio.dev542436.app514676.Radio252364.PlaylistManager.broadcast.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These hold the most recently created loader and expander, so the main thread can cancel
     * whatever the worker is running. savePlaylist also stores its save loader in this field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set, this stays true for the service instance, so queued LOAD and EXPAND intents finish
     * as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static so the result outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist loadedPlaylist;

    /**
     * A max age of 0 turns off the staleness check, so this load accepts a stored copy of any age.
     * Without this extra, onHandleIntent would apply its one-day default.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio252364_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The name passed to super becomes the name of the worker thread.
     */
    public Radio252364_PlaylistManager() {
        super("Radio252364_PlaylistManager");
    }

    /**
     * @param filename the file the playlist is stored in
     * @param maxAgeMillisecs the maximum allowed age, or 0 for no limit
     * @return the stored Playlist, or null if it is missing, stale or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Result stays null on cancel, failure, staleness or exception, and callers tell these
        // apart by status. On cancel or failure no status is set here, so it remains LOADING.
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taking the time before loading keeps the time spent reading out of the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing to return.
                } else {
                    // Treat the stored copy as stale if it is older than the allowed age.
                    long ageMillisecs = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms old, the age
                    // exceeds the limit and the result is STALE. A timestamp in the future gives a
                    // negative age and is also treated as stale.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after getPlaylist returns. If it throws, the status
                        // becomes ERROR_LOADING instead.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename fails at once without touching storage. The error
                // broadcast then carries no filename extra when the filename is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading and wins over a returned playlist, so
                    // a playlist read just before a cancel is dropped and never stored in
                    // loadedPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        onPlaylistLoaded(filename, playlist);
                    } else {
                        // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING
                        // apart.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(Radio252364_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(Radio252364_PlaylistManager.EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(Radio252364_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the already loaded playlist with the entries from the given resource arrays.
                Playlist receivedPlaylist = loadedPlaylist;

                // Expansion needs a playlist from an earlier load or expansion.
                if (receivedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is kept for the error broadcasts below.
                    String playlistId = receivedPlaylist.id;
                    Playlist playlist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks saving here. A null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpansion = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Returning here skips the result checks below, so only one broadcast is sent.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, receivedPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Metadata is copied from the loaded playlist, and only the entries
                            // come from the resource arrays.
                            expander = new Playlist.PlaylistExpander(receivedPlaylist.id, receivedPlaylist.title);
                            if (expander != null) {
                                String[] translatedFiles = resources.getStringArray(filesResId);
                                String[] translatedTitles = resources.getStringArray(titlesResId);
                                String[] translatedDescriptions = resources.getStringArray(descriptionResId);
                                String[] translatedTrackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = receivedPlaylist.description;
                                expander.imageUrl = receivedPlaylist.imageUrl;
                                expander.author = receivedPlaylist.author;
                                expander.link = receivedPlaylist.link;
                                playlist = expander.expand(translatedFiles, translatedTitles, translatedDescriptions,
                                        translatedTrackTypes).build();
                            }
                        }
                    }

                    // A cancel arriving during expansion wins over a playlist that was already
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // AudioService is notified first, then loadedPlaylist is replaced and
                        // PLAYLIST_EXPANDED is sent, then the optional save runs. As a result the
                        // saved file is the expanded list, and PLAYLIST_SAVED follows the expanded
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        onPlaylistExpanded(playlist);
                        if (saveAfterExpansion) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds at this moment. A null playlist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can reach a load or
        // expansion already running on the worker. The cancel intent still goes to super, and
        // onHandleIntent later ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so nothing can be sent before onCreate runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; only loading is cancelled.
        if (status != PlaylistStatus.SAVING && (loader != null && (loader.isPending() || loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void onPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before broadcasting, so receivers that call getLoadedPlaylist
            // see it.
            loadedPlaylist = playlist;
            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(playlistLoadedIntent);
        }
    }

    private void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(playlistExpandedIntent);
        }
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING without writing anything.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED and its broadcast happen only after save returns without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * The extra carries the current status name, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Each transition is written with commit, which finishes before returning, so readStatus
     * called from another component sees it at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_KEY_STATUS, this.status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor mEditor = prefs.edit();
            if (mEditor != null) {
                mEditor.putString(key, status.name());
                mEditor.commit();
            }
        }
    }

    /**
     * This also reports true while expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while saving or expanding, but not while loading.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf needs a constant name, which setStatus
     * always writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Read the last status the service stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * These accessors share the same static field the service sets after a load or expansion.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }
}
