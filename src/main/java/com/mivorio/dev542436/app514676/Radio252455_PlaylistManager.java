/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each operation writes its progress to a
 * persisted status, so other components can poll it through the static is* helpers without binding
 * to the service. A loaded or expanded playlist becomes the process-wide current playlist, and a
 * later expand or save works on that playlist, so a load normally has to come first. Cancel
 * intents are caught in onStartCommand on the main thread, where they flag the loader, the
 * expander and the service so the worker notices at its next check.
 */
package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252455_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = "com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.broadcast.ERROR";

    private final static String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";

    private final static String PREFS_NAME = "com.mivorio.dev542436.app514676.Radio252455.PlaylistManager";
    private final static String PREFS_KEY_STATUS = "STATUS"; // Last operation status

    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist; // The current playlist

    /**
     * Volatile because onDestroy on the main thread reads it while the worker thread updates it;
     * other components see only the persisted copy in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Status of the last operation

    // Stateful objects used to load, save and expand the playlist
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Each new operation replaces these fields, so a cancel reaches the latest loader or expander;
     * volatile because onStartCommand and onDestroy read them from the main thread while the
     * worker writes them.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager localBroadcastManager; // Local broadcast

    /**
     * Set from the main thread by a cancel intent and read on the worker thread after a load and
     * before an expand.
     */
    private volatile boolean cancelled;

    /**
     * The string names the worker thread that IntentService creates.
     */
    public Radio252455_PlaylistManager() {
        super("Radio252455_PlaylistManager");
    }

    /**
     * Every ACTION_ and BROADCAST_ string starts with this prefix, so a receiver can filter on it;
     * the EXTRA_ keys lack the Radio252455 segment and do not match it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.";
    }

    // Create an intent to load a playlist
    static Intent createLoadIntent(Context context, String filename) {

        // Explicit intent aimed at this service, so onHandleIntent receives it on the worker
        // thread.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio252455_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Without this extra, onHandleIntent falls back to a one-day limit instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // 0 means don't care about age

        return intent;
        
    }

    /**
     * Updates both the in-memory field used by broadcasts and the persisted copy read by
     * readStatus, so callers must set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * saved copy passes the age check; every other path returns null and leaves the reason in
     * status. A cancelled or failed load changes no status, so it stays LOADING. With maxAgeMillis
     * 86,400,000 and a file stamped two days earlier, age is 172,800,000, above the limit, so the
     * result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return playlist;
        }

        try {
            // Taken before loading, so the age is measured from when the request started rather
            // than when the read ended.
            long loadTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }

            long age = loadTime - loader.timestamp;

            if (maxAgeMillis > 0) {
                // A negative age means the stored timestamp lies after loadTime, and that is
                // treated as stale as well.
                if ((age < 0) || (age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before any LOADED broadcast goes out.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work from any component with a context and
     * reflect the last write by any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving as well.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String prefsName = PREFS_NAME;
        SharedPreferences savedPlaylistPreferences = contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (savedPlaylistPreferences != null) {
            if (savedPlaylistPreferences.contains(PREFS_KEY_STATUS)) {
                String statusName = savedPlaylistPreferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained once per service instance, and every broadcast below goes through it, so they
        // stay inside the app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so an in-progress write is not marked
        // cancelled; otherwise a pending or running load is cancelled directly through its state
        // field.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching the
     * loader. On success the status moves from SAVING to SAVED and a SAVED broadcast carries the
     * filename; an IOException gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the loader field means a cancel or onDestroy arriving now sees this saving
        // loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation for any pending or
                // running loader and expander.
                stopSelf();
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoading reports true for the whole load, including the
                // empty-filename rejection just below.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always sends 0,
                // which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load playlist
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Loading was cancelled
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    // Any of the three cancel flags wins even when a playlist was loaded, so it is
                    // neither stored as current nor announced as loaded.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Send broadcast
                if (playlist == null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells the receiver why: NOT_FOUND, STALE, ERROR_LOADING, or
                    // LOADING when the loader reported failure without throwing.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
                else {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast, so a receiver that
                        // calls getCurrentPlaylist sees it.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }

            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand current playlist
                Playlist playlist = null;
                // Read once into a local so the rest of the expand uses one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylist = Radio252455_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;

                // Each ID must name a string-array resource; the four arrays feed expand in this
                // same order.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces false; a null filename with the flag set still gives
                // true, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // This catches a cancel that arrived before the expand started; a later one is
                // caught after expand returns.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and title, and the
                        // metadata copied below fills in the rest.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {

                            String filenames[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);

                            // Carry the current playlist's track data over to the expander
                            expander.description = currentPlaylist.description;
                            expander.artist = currentPlaylist.artist;
                            expander.album = currentPlaylist.album;
                            expander.genre = currentPlaylist.genre;

                            // A null result from this chain leads to ERROR_EXPANDING further down.
                            playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after the expand, so a cancel that arrived mid-expand discards the
                // result.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the current playlist, so later saves and expands work on the
                        // expanded one.
                        Radio252455_PlaylistManager.currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }

                    // Saving moves the status on through SAVING to SAVED or ERROR_SAVING, so
                    // EXPANDED is not left as the final persisted status.
                    if (saveAfterExpand) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = Radio252455_PlaylistManager.currentPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * commit writes synchronously, so the new status is visible to readStatus as soon as setStatus
     * returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences playlistPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistPreferences != null) {
            SharedPreferences.Editor playlistEditor = playlistPreferences.edit();
            if (playlistEditor != null) {
                playlistEditor.putString(key, status.name());
                playlistEditor.commit();
            }
        }
    }

    // Broadcast the failure of the last operation
    private void broadcastError(String filename, String playlistId) {
        // Carries the status at call time, so callers set it first; the filename and playlist id
        // are added only when non-null.
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

}
