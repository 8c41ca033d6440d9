/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and each PlaylistStatus is stored both in a field
 * and in shared preferences, so static helpers such as readStatus can check progress from any
 * ContextWrapper. A load reads a file through Playlist.PlaylistLoader and keeps the result in the
 * static loadedPlaylist. An expand builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander, replaces loadedPlaylist with it and may save it. A save writes
 * loadedPlaylist to a file, so expand and save need a playlist to be loaded or set first.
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

public class Radio252352_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev542436.app514676.Radio252352.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * Used when a load intent has no max-age extra: 86400000 ms is 24 × 60 × 60 × 1000, one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    /**
     * Shared by every instance of the service and read elsewhere through getLoadedPlaylist; a
     * successful load sets it and a successful expand overwrites it.
     */
    private static Playlist loadedPlaylist;
    /**
     * These fields are written by onHandleIntent on the worker thread and read or changed by
     * onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio252352_PlaylistManager() {
        super("Radio252352_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip its staleness check, so a saved playlist is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio252352_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader reports a cancel or failure, leaving the status at LOADING, or
     * when the file is stale (STALE), missing (NOT_FOUND) or unreadable (ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in a field so that onStartCommand and onDestroy can mark this loader cancelled
        // while load runs.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Taken before load, so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // age exceeds the limit and the result is STALE; a timestamp later than now
                    // gives a negative age and is also STALE.
                    if (maxAgeMillis > 0) {
                        long age = now - store.timestamp;
                        if (age < 0 || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent looks for a cancel, so it
                    // gets the playlist even if the request then ends as CANCELLED_LOADING.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the last status written by writeStatus and returns UNKNOWN when none is stored;
     * Enum.valueOf throws IllegalArgumentException if the stored string matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The trailing dot makes the result a prefix of every action and broadcast name built from
     * ACTION_PREFIX.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Sets the playlist that later expand and save requests work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio252352_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. A missing value or an IOException sets
     * ERROR_SAVING and sends an error broadcast; success sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Playlist pl = playlist;
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader left from a load, so a cancel or onDestroy acts on this saving
            // loader.
            store = new Playlist.PlaylistLoader(pl);
            if (store != null) {
                try {
                    store.save(this, filename);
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

    /**
     * All status changes go through here, so the field read by broadcastError and the stored value
     * read by readStatus stay equal.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so readStatus called after setStatus returns sees
                // the new value.
                edit.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which step failed or was cancelled; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the stored status, not the field, so they work from any component without
     * a service instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish; otherwise a running or pending loader is
        // cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && store != null) {
            if (store.isRunning() || store.isPending()) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for one intent at a time; each branch first sets an in-progress
     * status, which readStatus can see.
     */
    @Override
    protected void onHandleIntent(Intent startIntent) {
        if (startIntent == null) {
            return;
        }

        final String action = startIntent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = startIntent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilliSecs = startIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // A cancel takes priority over a result: if the flag, the loader or the expander shows
            // a cancel, the request ends as CANCELLED_LOADING even when a playlist came back.
            if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so receivers that call getLoadedPlaylist see the
                // new playlist.
                loadedPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from the static playlist, so a load or setLoadedPlaylist has to
            // come first.
            final Playlist playlist = loadedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;

            // A missing extra defaults to 0, which is not a valid resource id, so getStringArray
            // throws Resources.NotFoundException unless all four ids are given.
            int filesResId = startIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = startIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = startIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = startIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = startIntent.getStringExtra(EXTRA_FILENAME);
            // Example: a filename of "" turns saving off whatever the flag says; a null filename
            // passes this test, and savePlaylist then sets ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename) &&
                    startIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources r = getResources();
                if (r != null) {
                    // Kept in a field so that a cancel arriving through onStartCommand can reach
                    // this expansion.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                    if (expander != null) {
                        String[] fileArray = r.getStringArray(filesResId);
                        String[] titleArray = r.getStringArray(titlesResId);
                        String[] descArray = r.getStringArray(descriptionsResId);
                        String[] trackTypeArray = r.getStringArray(trackTypesResId);
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        expandedPlaylist =
                                expander.expand(
                                        fileArray, titleArray, descArray, trackTypeArray).build();
                    }

                }
            }

            // A cancelled expander ends the request before anything is published, even if expand
            // returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replacing the loaded playlist before the broadcast means later save requests
                // write the expanded version.
                loadedPlaylist = expandedPlaylist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(expandedIntent);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Saving comes after the broadcast, so receivers get PLAYLIST_EXPANDED before
            // PLAYLIST_SAVED or a save error.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlist = loadedPlaylist;
            String filename = startIntent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued, so a cancel
     * reaches the loader or expander while earlier work is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                // terminate service if possible
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startid);
    }
}
