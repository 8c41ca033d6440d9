/*
 * Runs playlist work on the IntentService worker thread: each queued intent loads a playlist file,
 * expands the current playlist from string-array resources, or saves it, and the outcome goes out
 * as a local broadcast. Every step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so other components can poll progress through the static isLoading,
 * isExpanding and isSaving helpers without binding. A loaded or expanded playlist becomes the
 * static current playlist and is handed to AudioService. A cancel intent is acted on in
 * onStartCommand, on the calling thread, so it can flag the loader or expander while earlier
 * intents are still being handled.
 */
package com.mivorio.dev542436.app514676;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio252403_PlaylistManager extends IntentService {

    /**
     * Action names share this prefix, which getActionPrefix exposes so receivers can match them;
     * extras use the shorter EXTRA_PREFIX, so the two key families never collide.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev542436.app514676.Radio252403.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_PLAYLIST_LOAD_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_FILE_RES = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_TITLES_RES = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Name of the private preferences file holding the last status under PREF_STATUS; storeStatus
     * writes it and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev542436.app514676.Radio252403.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and cancellation reaches into the same objects.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only a cancel intent sets this, and nothing here clears it, so any later load or expand
     * handled by this instance also reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    /**
     * Static so the playlist outlives a single service instance between intents; callers share it
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio252403_PlaylistManager() {
        super("Radio252403_PlaylistManager");
    }

    /**
     * Sets the max age to 0 explicitly because onHandleIntent falls back to one day
     * (AlarmManager.INTERVAL_DAY) when the extra is missing, which would turn on the staleness
     * check.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio252403_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // zero or less indicates max age is not checked
        return intent;
    }

    /**
     * Returns the playlist only when the load finished without cancellation or failure and passed
     * the age check; otherwise it returns null. It sets STALE, NOT_FOUND or ERROR_LOADING itself
     * but leaves the status unchanged on cancellation or failure, so the caller decides what to
     * report. The loader is kept in the field so a cancel arriving meanwhile can mark it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {

            try {
                // The clock is read before the load, so the age is measured from the start of the
                // read; for example, a max age of 86400000 and a file timestamp two days earlier
                // gives an age of 172800000, which exceeds the limit and yields STALE with a null
                // result.
                long currentTimeMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillisecs = currentTimeMillisecs - playlistLoader.timestamp;

                    // if a max age was specified, use it
                    if (maxAgeMillisecs > 0) {
                        // if the file is older than the max age (or dated in the future), don't load the playlist.
                        if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }

                    // AudioService is notified before the loaded broadcast is sent, so the service
                    // already holds the playlist when receivers react.
                    playlist = playlistLoader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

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
     * Returns UNKNOWN when nothing has been stored yet; the stored text is always written by
     * storeStatus via name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
     * broadcast, and no loader is created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the given playlist and is kept in the field; while the status is
        // SAVING, onDestroy leaves it alone so the write is not cut off.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first so a broadcast built right afterwards carries the new status, and
     * it is then persisted for the static pollers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        storeStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is on disk before the next step runs;
                // this is acceptable because the call is made on the worker thread.
                editor.commit();
            }
        }

    }

    /**
     * The status extra is whatever the field holds at send time, so each caller sets the error
     * status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These pollers read the persisted status rather than the field, so they work from any context
     * without touching the service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, because an expansion can end
        // with a save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled on destroy unless a save is in progress; the
        // expander is cancelled whenever it is pending or running.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if ((playlistLoader.isPending()) || (playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
            if ((playlistExpander.isPending()) || (playlistExpander.isRunning()))
                playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default of one day means a file older than that, or dated
                // in the future, is rejected as STALE.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first, so a cancelled load is always reported as
                    // CANCELLED_LOADING, even if loadPlaylist produced a result.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The status passed here is whatever loadPlaylist left, for example STALE
                        // or NOT_FOUND, so receivers can tell why nothing was loaded.
                        broadcastPlaylistNotLoaded(filename, status);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static reference keeps one playlist in use for the whole
                // expansion even if setCurrentPlaylist runs meanwhile.
                Playlist pl = currentPlaylist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = pl.id;
                // All four resource ids must name string arrays; each defaults to 0 when the extra
                // is absent.
                final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILE_RES, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is set and the filename is not empty; a null
                // filename with the flag set still leads into savePlaylist, which then reports
                // ERROR_SAVING.
                final boolean save = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                } else if (pl != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the source playlist so the expanded playlist
                            // keeps its author, image, description and category.
                            playlistExpander.author = pl.author;
                            playlistExpander.imageUrl = pl.imageUrl;
                            playlistExpander.description = pl.description;
                            playlistExpander.category = pl.category;
                            // The four arrays are passed to the expander in parallel and then
                            // built into a new playlist.
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during expansion is reported as CANCELLED_EXPANDING, and
                // no save follows.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // The order is EXPANDED status, then AudioService, then the broadcast (which
                    // replaces the current playlist), then the optional save, which sets its own
                    // SAVING and SAVED or ERROR_SAVING status.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        broadcastPlaylistExpanded(expandedPlaylist);
                    }
                    if (save)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                // SAVING is set before savePlaylist, which may replace it with ERROR_SAVING at
                // once if the current playlist or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_PLAYLIST_LOAD_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect on
        // work already in progress. The intent is still passed to super and later reaches an empty
        // branch in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The current playlist is replaced before sending, so a receiver that calls getCurrentPlaylist
     * sees the newly loaded playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist == null ? null : playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus status) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);

    }

    /**
     * As with a load, the expanded playlist becomes current before the broadcast is sent.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist == null ? null : playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }
}
