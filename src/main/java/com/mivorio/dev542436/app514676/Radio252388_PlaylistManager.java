/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each result
 * as a local broadcast whose action is the action prefix plus a broadcast suffix. Progress is kept
 * as a PlaylistStatus in two places: a volatile field and private SharedPreferences. Other
 * components read the stored copy through readStatus and the isX helpers. The playlist that was
 * loaded or expanded is held in a static field that callers share through getCurrentPlaylist.
 * EXPAND and SAVE work on whatever that field holds, so a successful LOAD or a setCurrentPlaylist
 * call must come first. CANCEL is acted on in onStartCommand on the main thread, which sets flags
 * that the worker checks around loading and expanding.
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

public class Radio252388_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev542436.app514676.Radio252388.PlaylistManager.";

    /**
     * The action prefix without its trailing dot, used as the SharedPreferences file name.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * A value of zero or less turns the age check off in loadPlaylist. When the extra is absent,
     * onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Written on the worker thread and read in onDestroy on the main thread. Broadcasts send this
     * field, while readStatus reads the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager lbm;

    /**
     * The current loader and expander are kept in fields so that onStartCommand and onDestroy,
     * running on the main thread, can cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Nothing resets this flag, so once CANCEL arrives it stays true for the life of this service
     * instance.
     */
    private volatile boolean cancelled;

    public Radio252388_PlaylistManager() {
        super("Radio252388_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preferences are missing or no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age is set to 0, so loadPlaylist accepts a saved playlist however old its timestamp
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio252388_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Updates the in-memory and persisted status together so that broadcasts and readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through lbm, and the framework calls onCreate before any
        // onHandleIntent call.
        lbm = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)){
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING and skips the loader.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING. If the loader was cancelled or failed, the status stays
                    // LOADING.
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel reported by the flag, the loader or the expander takes precedence,
                    // so a playlist that did load is thrown away.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent bcast = new Intent();
                        bcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        lbm.sendBroadcast(bcast);
                    } else if (playlist != null) {
                        Intent bcast = new Intent();
                        bcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only when the load succeeds.
                        currentPlaylist = playlist;
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        lbm.sendBroadcast(bcast);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist reports ERROR_SAVING when there is no current playlist or no
                // filename.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                final String playlistId;
                Playlist expanded = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // An absent extra leaves the resource id at 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty-string test. In that case
                    // savePlaylist is reached and reports ERROR_SAVING.
                    final boolean saveAfter =
                            (!"".equals(filename))
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any expansion work starts. The early return skips the status
                    // checks that follow.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding, so a CANCEL or onDestroy
                            // arriving during expand can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] types = resources.getStringArray(typesResId);
                                expanded = expander.expand(files, titles,
                                        descriptions, types).build();
                            }
                        }
                    }
                    // A cancel during expansion takes precedence over any result the expander
                    // produced.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the broadcast
                        // goes out and before currentPlaylist changes.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            bcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            lbm.sendBroadcast(bcast);
                        }
                        if (saveAfter) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is neither a filename nor an id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onStartCommand runs at once on the main thread, whereas
        // onHandleIntent would only receive it after every earlier queued intent had finished. The
        // super call still queues the intent, and onHandleIntent ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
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
    public void onDestroy() {
        // A loader created by savePlaylist is not cancelled while SAVING, so a save that has
        // started is left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning()
                        || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the loaded playlist only when it is fresh, and null otherwise. Example: maxAge
     * 86400000 with a timestamp 90000000 ms before now gives an age above maxAge, so the status
     * becomes STALE and the method returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed, the method returns null and the status
                // is left unchanged.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp after now, counts as stale unless the
                    // age check is off.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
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
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so onDestroy sees the saving loader and leaves it
            // alone while the status is SAVING.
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
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus called right afterwards on another
                // thread sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bcast = new Intent();
        bcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, filename);
        lbm.sendBroadcast(bcast);
    }

    /**
     * The status extra always comes from the in-memory field. The filename and playlist id extras
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(getActionPrefix() + BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        lbm.sendBroadcast(bcast);
    }
}
