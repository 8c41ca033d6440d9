/*
 * Runs playlist work (load from a file, expand with resource arrays, save to a file) one request
 * at a time on the IntentService worker thread. The result is kept in the static currentPlaylist
 * and announced through local broadcasts. Each step records a PlaylistStatus both in a field and
 * in private SharedPreferences, so other components can poll progress through getStatus,
 * isLoading, isExpanding and isSaving without binding. A CANCEL intent is handled in
 * onStartCommand on the main thread, so it can stop an operation already running on the worker.
 * EXPAND and SAVE act on currentPlaylist, so a successful load or setCurrentPlaylist must come
 * first.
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

public class Radio252407_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate; every broadcast helper uses it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Private preferences file that holds the persisted status under the key STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev542436.app514676.Radio252407.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String PREFIX = "com.mivorio.dev542436.app514676.Radio252407.PlaylistManager.";
    /**
     * Actions and broadcasts use PREFIX while extras use this different prefix, so receivers
     * should use these constants rather than rebuild the strings.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.";

    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX +
            "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX +
            "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX +
            "broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
            "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
            "extra.MAX_AGE_MILLISECS";

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; it is shared with callers through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status, read by the broadcasts for EXTRA_STATUS; volatile because
     * onDestroy runs on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save so that onStartCommand and onDestroy can cancel the one in use
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; both the load path and the expand path check it.
     */
    private volatile boolean cancelled;

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns already sees the
     * new value.
     */
    private void storeStatus(
            final String key,
            final PlaylistStatus status) {
        // If either the preferences or the editor is null, nothing is persisted, although
        // setStatus has already updated the field.
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
     * stored string names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        final SharedPreferences settings =
                wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        if (settings != null && settings.contains(STATUS)) {
            retval = PlaylistStatus.valueOf(
                    settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before persisting, so a broadcast sent right after carries the same
        // status that pollers read.
        status = newStatus;
        storeStatus(STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS tells the receiver which failure happened, for example ERROR_SAVING or
     * CANCELLED_LOADING; filename and id are added only when non-null, so receivers must handle
     * either extra being absent.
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

    /**
     * The name is used for the worker thread; a public no-argument constructor lets the system
     * create the service.
     */
    public Radio252407_PlaylistManager() {
        super("Radio252407_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * EXPANDING also counts as loading, and isSaving counts it too, so while expanding isLoading,
     * isExpanding and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = Radio252407_PlaylistManager.getStatus(wrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = Radio252407_PlaylistManager.getStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = Radio252407_PlaylistManager.getStatus(wrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(
            Context context,
            String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio252407_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check, whereas an intent without this
        // extra gets the one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone while the status is SAVING; otherwise a running
        // or pending loader is marked cancelled so its work stops.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the loaded playlist only when the loader neither failed nor was cancelled and the
     * file passes the age test; otherwise it returns null. The status becomes FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING, and stays unchanged on cancel or silent failure.
     */
    private Playlist loadPlaylist(
            final String filename,
            final long maxAgeMillis) {
        Playlist retval = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // Taken before loading, so the age is measured from the start of the request.
                final long tStart = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With the default maxAgeMillis 86400000, a timestamp 2 hours old gives age
                    // 7200000 and is accepted as FRESH, while one 25 hours old gives 90000000 and
                    // is marked STALE.
                    final long age = tStart - loader.timestamp;
                    // a positive max age rejects playlists that are older or dated in the future
                    if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
                        retval = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(retval);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return retval;
    }

    private void savePlaylist(
            final Playlist playlistToSave,
            final String filename) {
        // A null playlist or a null or empty filename falls straight through to ERROR_SAVING.
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy sees the saving loader; the SAVING status keeps
            // onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps a successful save from reaching the error tail below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 86400000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist retval = loadPlaylist(
                            filename,
                            maxAgeMillis);
                    // Any of the three cancel sources turns the outcome into CANCELLED_LOADING,
                    // even if a playlist was loaded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (retval != null) {
                            if (retval != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver calling
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = retval;
                                newIntent.putExtra(EXTRA_FILENAME, filename);
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, retval.id);
                                broadcastManager.sendBroadcast(newIntent);
                            }
                        }
                        else {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist, for example STALE or
                            // NOT_FOUND, so receivers can tell why nothing was loaded.
                            newIntent.putExtra(EXTRA_STATUS, status.name());
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local so a later setCurrentPlaylist cannot swap the playlist during
                // expansion.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    Playlist resultPlaylist = null;
                    final String currentPlaylistId = playlistToExpand.id;
                    // The ids default to 0; getStringArray throws Resources.NotFoundException for
                    // an unknown id, so callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel received earlier skips
                    // the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the original id and title, and author,
                            // description and image are copied to it, so the result keeps that
                            // metadata.
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                final String [] files =
                                        resources.getStringArray(filesResId);
                                final String [] titles =
                                        resources.getStringArray(titlesResId);
                                final String [] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String [] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                expander.author = playlistToExpand.author;
                                expander.description = playlistToExpand.description;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                resultPlaylist = expander.expand(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during expand wins even if a playlist
                    // was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(resultPlaylist);
                        if (resultPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = resultPlaylist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                        // Runs after the EXPANDED broadcast; savePlaylist then moves the status to
                        // SAVED or ERROR_SAVING and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(resultPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING if there is no current
                // playlist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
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
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
