/*
 * Background service that loads, expands and saves playlists on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a file through Playlist.PlaylistLoader
 * and puts the result in a static cache. EXPAND builds a fuller playlist from that cached one plus
 * four string-array resources, and it may then save the result. SAVE writes the cached playlist to
 * a file. Every setStatus call writes the status to a field and to private SharedPreferences, so
 * the static query methods can read progress from any context. A CANCEL intent is handled on the
 * main thread and flags the current loader and expander.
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

public class Radio252394_PlaylistManager extends IntentService {

    private final static String PACKAGE_PREFIX = "com.mivorio.dev542436.app514676.Radio252394.PlaylistManager.";
    private final static String PREFERENCES_NAME = "com.mivorio.dev542436.app514676.Radio252394.PlaylistManager";
    private final static String ACTION_PREFIX = PACKAGE_PREFIX + "action.";
    private final static String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.extra.";
    private final static String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";

    /**
     * These are the action strings compared in onHandleIntent and onStartCommand; both ignore any
     * other action.
     */
    private final static String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private final static String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * These actions go to receivers in the same process through LocalBroadcastManager; the error
     * and not-loaded broadcasts also carry the status name under EXTRA_STATUS.
     */
    private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * These fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread, hence volatile; each holds only the most recent loader or expander, not one
     * per request.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The cache is static so it outlives service instances: it is set when a load or expansion
     * succeeds and read by EXPAND and SAVE, which fail when it is null.
     */
    private static Playlist cachedPlaylist;
    /**
     * Set by a CANCEL intent and checked after loading and before and after expanding; once set,
     * it stays true for the life of this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio252394_PlaylistManager() {
        super("Radio252394_PlaylistManager");
    }

    /**
     * Sets a maximum age of 0, which loadPlaylist treats as no age limit, so any file that is read
     * successfully is accepted; without the extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio252394_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeded and the stored timestamp is young enough;
     * otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND, ERROR_LOADING),
     * or, for a cancelled or failed load, keeps the LOADING status the caller set.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age measures how old the saved data was
                // when loading began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A non-positive limit accepts any age; otherwise the age must lie in
                    // 0..limit: with the default 86,400,000 ms, data saved 3,600,000 ms ago is
                    // FRESH, while data 90,000,000 ms old, or a timestamp later than now (negative
                    // age), is STALE.
                    if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the fresh playlist before onHandleIntent sends its
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Null or empty arguments fail before any I/O, with ERROR_SAVING and an error broadcast
        // that includes the filename only when it is non-null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader wraps the playlist and replaces the field, so a later CANCEL or onDestroy
        // acts on this save rather than on an earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // SAVED is persisted before the broadcast, so a receiver that calls getStatus
                // already sees it.
                this.broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
                return;
            }
        }
    }

    /**
     * Keeps two copies of the status in step: the field is used for broadcasts and the stored copy
     * for the static queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the calling thread, so the new value is stored
                // before the caller goes on to broadcast.
                editor.commit();
            }
        }
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCachedPlaylist(final Playlist playlist) {
        cachedPlaylist = playlist;
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Reads the last persisted status, or UNKNOWN if none has ever been stored; because the
     * preferences are named, it reflects the latest setStatus of any instance.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * These helpers read the persisted status, so they report the last recorded step; a final
     * status such as SAVED or ERROR_EXPANDING makes all of them false.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it, and onHandleIntent runs only after
        // onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a CANCEL that arrives while a request is being handled
        // takes effect at once instead of waiting in the worker queue; the intent still goes to
        // super and later reaches onHandleIntent, which has no branch for it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by writing its state directly, while the expander
                    // exposes a cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; only a pending or running load is marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if ((loader.isPending()) || (loader.isRunning())) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if ((this.expander.isPending()) || (this.expander.isRunning())) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the extras are read, so isLoadingOrExpanding is true
                // for the whole request.
                this.setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, data older than one day (24*60*60*1000 = 86,400,000
                // ms) is refused.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 24 * 60 * 60 * 1000);
                if ((filename != null) && !(("".equals(filename)))) {
                    playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked first, so a playlist that was read before the cancel
                    // arrived is discarded and reported as CANCELLED_LOADING; a null result with
                    // no cancel leads to PLAYLIST_NOT_LOADED, whose status extra separates STALE,
                    // NOT_FOUND and ERROR_LOADING.
                    if (this.cancelled ||
                            ((loader != null) && (loader.isCancelled())) ||
                            ((this.expander != null) && (this.expander.isCancelled()))) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever the last load or expansion cached; with nothing
                // cached, it ends in ERROR_EXPANDING with no playlist id.
                final Playlist nonExpanded = cachedPlaylist;
                if (nonExpanded != null) {
                    final String nonExpandedPlaylistId = nonExpanded.id;
                    Playlist expanded = null;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so the save flag is still read, and the
                    // later save then ends in ERROR_SAVING.
                    if (!("".equals(filename))) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, nonExpanded.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the cached playlist's id and title, and the
                            // next lines copy its description, image URL, author and link, so the
                            // expanded playlist keeps that metadata alongside the tracks built
                            // from the four arrays.
                            expander = new Playlist.PlaylistExpander(nonExpanded.id, nonExpanded.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = nonExpanded.description;
                                expander.imageUrl = nonExpanded.imageUrl;
                                expander.author = nonExpanded.author;
                                expander.link = nonExpanded.link;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A CANCEL delivered during expand() takes precedence over the result, which
                    // is then dropped.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, nonExpandedPlaylistId);
                        return;
                    }
                    if (expanded != null) {
                        // EXPANDED is persisted and broadcast before the optional save, so
                        // receivers get the expanded playlist even if saving then fails.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        broadcastPlaylistExpanded(nonExpanded, expanded);
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, nonExpandedPlaylistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is cached; with nothing cached, savePlaylist
                // reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Radio252394_PlaylistManager.getCachedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell which step failed; the filename and
     * playlist id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The cache is updated just before the broadcast, so receivers and later EXPAND or
            // SAVE requests see this playlist.
            Radio252394_PlaylistManager.cachedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist nonExpanded, final Playlist expanded) {
        // AudioService is given the expanded playlist, and is called even when expanded is
        // null.
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the cached one, so a following SAVE writes the
            // expanded version.
            Radio252394_PlaylistManager.cachedPlaylist = expanded;
            intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status names the reason nothing was loaded, such as STALE or NOT_FOUND, or stays
        // LOADING when the loader itself failed or was cancelled.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
