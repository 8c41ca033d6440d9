/*
 * Runs playlist jobs one at a time on IntentService's worker thread. LOAD reads a saved playlist
 * and may reject it as too old, EXPAND rebuilds the current playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Each job moves through PlaylistStatus
 * values via setStatus, which also stores the value in private SharedPreferences so the static is*
 * helpers can report progress from any context. The static currentPlaylist passes work between
 * jobs: LOAD and EXPAND replace it, and EXPAND and SAVE read it. Results go out as local
 * broadcasts under ACTION_PREFIX, and CANCEL takes effect in onStartCommand on arrival, not when
 * its turn in the queue comes.
 */
package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev542436.app514676.Playlist.PlaylistExpander;
import com.mivorio.dev542436.app514676.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Jobs share one instance while it lives, so loader, expander, status and cancelled carry over
 * from one handled intent to the next.
 */
@SuppressWarnings("WeakerAccess")
public class Radio252362_PlaylistManager extends IntentService {

    /**
     * Actions and broadcast names are built on this prefix, and the same string without its final
     * dot names the SharedPreferences file that holds the status.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev542436.app514676.Radio252362.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 24 hours (24 × 60 × 60 × 1000 ms), used for LOAD intents that carry no max-age extra;
     * createLoadIntent always sends 0 instead, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist;
     * it outlives the service, so EXPAND and SAVE work on whatever was last loaded, expanded or
     * set.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status written to preferences; broadcastError and
     * PLAYLIST_NOT_LOADED report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread to cancel the running job.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND in this
     * instance that checks it ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    @SuppressWarnings({"unused", "Instantiation"})
    public Radio252362_PlaylistManager ( ) {
        // IntentService uses this name for its worker thread.
        super("Radio252362_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent (Context context, String loadFilename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio252362_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, loadFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the data is
     * fresh enough; otherwise returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or left
     * unchanged when the loader failed or was cancelled without throwing.
     */
    private Playlist loadPlaylist (String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before loading, so age is measured from the start of the load, not
                // its end.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. Example:
                    // maxAge 86400000 and a file stamped 25 hours before now gives age 90000000,
                    // so the result is STALE and null.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is passed to AudioService; currentPlaylist is set
                        // later by onHandleIntent, after its cancellation check.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    playlist = null;
                }
            } catch (FileNotFoundException notFoundException) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status saved by writeStatus and returns UNKNOWN when nothing has been written yet;
     * it opens the same file, the action prefix without its trailing dot.
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix () {
        return "com.mivorio.dev542436.app514676.Radio252362.PlaylistManager.";
    }

    /**
     * Lets callers set the playlist that EXPAND and SAVE will read, without running a LOAD.
     */
    static void setCurrentPlaylist (Playlist currentPlaylist) {
        Radio252362_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null or empty argument, or an IOException from the loader, ends in ERROR_SAVING plus an
     * error broadcast; only a completed save sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so CANCEL can reach the save job, while onDestroy
            // skips it as long as status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates the field and the stored copy in one step; commit writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus (PlaylistStatus newStatus) {
        this.writeStatus("STATUS", this.status = newStatus);
    }

    @SuppressWarnings("SameParameterValue")
    private void broadcastPlaylistSaved (String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus (@SuppressWarnings("SameParameterValue") String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void broadcastError (String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    static boolean isExpanding (ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = Radio252362_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so callers checking for either job see true.
     */
    static boolean isLoading (ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = Radio252362_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an EXPAND with save-after-expanding goes straight on
     * to savePlaylist.
     */
    static boolean isSaving (ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = Radio252362_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override public void onCreate () {
        super.onCreate();
        // Set before any intent is handled, since every broadcast method sends through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy () {
        // A loader running while status is SAVING is left to finish; any other running or pending
        // loader is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so even a request without a
                // filename briefly reads as loading.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // A CANCEL that arrived during the load wins over the result, so the playlist
                    // is dropped and CANCELLED_LOADING is reported; an expander left cancelled by
                    // an earlier EXPAND in this instance also leads here.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only here, after the cancel check, so a
                                // cancelled load never replaces it.
                                Radio252362_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left, such as STALE or
                            // NOT_FOUND, so receivers can tell why nothing loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final String playlistId;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final String filename;
                final boolean saveAfterExpanding;
                // The input is the shared current playlist; with none set, the job ends at once
                // with ERROR_EXPANDING.
                final Playlist input = Radio252362_PlaylistManager.currentPlaylist;
                final Playlist output;
                if (input != null) {
                    playlistId = input.id;
                    // Missing resource-id extras default to 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since only an empty string is excluded;
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        if (input != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // The expander gets the input's id and title, and the metadata
                                // below is copied from the input so the output keeps it.
                                expander = new PlaylistExpander(input.id, input.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.title = input.title;
                                    expander.author = input.author;
                                    expander.description = input.description;
                                    expander.imageUrl = input.imageUrl;
                                    output = expander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    output = null;
                                }
                            } else {
                                output = null;
                            }
                        } else {
                            output = null;
                        }
                    } else {
                        // Cancelled before expanding started: report with the input's id and stop,
                        // leaving currentPlaylist unchanged.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, input.id);
                        output = null;
                        return;
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // A cancel that lands during expand is checked first, so a built output is thrown
                // away even though it is non-null.
                if (expander != null && expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (output != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. currentPlaylist is
                    // replaced with the output just below.
                    AudioService.onPlaylistExpanded(output);
                    if (output != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio252362_PlaylistManager.currentPlaylist = output;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, output.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs on the same worker thread after the expanded broadcast and
                    // writes the new output.
                    if (saveAfterExpanding) {
                        this.savePlaylist(output, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The playlist saved is whatever currentPlaylist holds when this intent's turn
                // comes, possibly the result of a LOAD or EXPAND queued before it.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = Radio252362_PlaylistManager.currentPlaylist;
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents behind the running job, so cancelling here on the main
        // thread reaches that job now; the intent still goes to super and is later handled as a
        // no-op.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
