/*
 * Runs playlist work on the background queue of an IntentService: load a playlist file, expand the
 * current playlist from string-array resources, or save it to a file, one request at a time. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll it through the static is* helpers. Results go out as local broadcasts
 * carrying the filename, the playlist id or the status. A cancel request is acted on at once in
 * onStartCommand, outside the queue, by raising flags that the queued handlers check after each
 * loader or expander call. The static current playlist links the load, expand and save requests.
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
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts. The last status is also kept in shared preferences.
 */

public class Radio252410_PlaylistManager extends IntentService {

    /**
     * Preference file that holds the last status, so it outlives this service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev542436.app514676.Radio252410.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.mivorio.dev542436.app514676.Radio252410.PlaylistManager.";

    // Actions
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Intent actions are matched exactly in onHandleIntent and onStartCommand, so senders must use
     * these strings unchanged.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.extra.";
    /**
     * Read with a default of one day when absent, while createLoadIntent sets it to 0, which turns
     * the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; // The identifier of a loaded or expanded playlist.
    /**
     * The four resource ids name string arrays that are passed to the expander as files, titles,
     * descriptions and track types, in that order.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; // status sent with error and not-loaded broadcasts
    // Broadcasts
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Every broadcast has CATEGORY_DEFAULT added and is sent only through LocalBroadcastManager,
     * so it stays inside the app process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";

    /**
     * The loader, expander and cancel flag are volatile because onStartCommand and onDestroy touch
     * them on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    // The playlist most recently set, loaded or expanded
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last written to preferences by setStatus, and is read back when error and
     * not-loaded broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Radio252410_PlaylistManager() {
        super("Radio252410_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, so loadPlaylist accepts the file however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio252410_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file, provided it is not older than maxAge (or maxAge is not positive).
     *
     * @param filename the name of the playlist file
     * @param maxAge   the number of milliseconds allowed between saving the playlist, and loading it
     * @return the playlist object, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stays null on every path except the fresh-load branch, so callers treat null as not
        // loaded and read the reason from the status.
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();

        try {
            if (playlistLoader != null) {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                long time = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // When the loader is cancelled or reports failure, no status is set here, so it
                // remains LOADING from onHandleIntent.
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.hasFailed()) {
                        long age = time - playlistLoader.timestamp;
                        // Example: with a one-day max age of 86400000 and a file saved two days
                        // ago, age is 172800000, which exceeds maxAge, so the result is STALE and
                        // null is returned; a timestamp in the future gives a negative age and is
                        // treated as stale too.
                        if (maxAge > 0 && (age < 0 || age > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = playlistLoader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears about a fresh load before the caller broadcasts
                            // it.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Static, so any context can query progress without binding to the service; it returns UNKNOWN
     * when the key was never written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); // Use MODE_PRIVATE for local use only.
        if (sharedPref != null) {
            if (sharedPref.contains(STATUS)) {
                String statusName = sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                // Enum valueOf throws IllegalArgumentException when the stored name matches no
                // constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any path that does not reach the end of the try block leaves this false and ends in
        // ERROR_SAVING.
        boolean done = false;

        // A null playlist, a null filename or an empty filename skips the save and is reported as
        // an error.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);
            if (null != playlistLoader) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    done = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!done) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together so in-process readers and readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); // Use MODE_PRIVATE for local use only.
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before the next step runs.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status set just before the call, which tells receivers which operation
        // failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, and as saving in isSaving, because an expand request can
     * end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is saving is left untouched, while a pending or running load loader is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (null != playlistLoader) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (null != playlistExpander) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each request sets its in-progress status first, so polling callers see it while the
            // work runs.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 milliseconds in a day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails at once with ERROR_LOADING and no load is
                // attempted.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);

                // The load counts as cancelled if the cancel flag was raised or the loader or the
                // expander reports cancellation, even when a playlist was returned.
                if (!cancelled &&
                        (null == playlistLoader || !playlistLoader.isCancelled()) &&
                        (null == playlistExpander || !playlistExpander.isCancelled())) {
                    if (null != playlist) {
                        if (null != playlist) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The loaded playlist becomes the static current playlist that later
                            // expand and save requests work on.
                            Radio252410_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return; // Success
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status was already set by loadPlaylist
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);

                        return; // Failed to load, without cancellation
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return; // Failed to load, with cancellation
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works only on a playlist already set or loaded; without one it fails
                // with ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist();
                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                int keyContentsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int linkContentsResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int linkTitlesResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int contentIdsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving after expansion whatever the boolean extra
                // says.
                boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // A cancel that arrived before expansion starts ends the request before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (null != playlist) {
                    Resources gr = getResources();
                    if (gr != null) {
                        playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
                        if (null != playlistExpander) {
                            String[] filesArray = gr.getStringArray(keyContentsResId);
                            String[] titlesArray = gr.getStringArray(linkContentsResId);
                            String[] descriptionsArray = gr.getStringArray(linkTitlesResId);
                            String[] trackTypesArray = gr.getStringArray(contentIdsResId);
                            // Author, image URL, description and link are copied from the source
                            // playlist so the expanded playlist keeps the same metadata.
                            PlaylistExpander expander = playlistExpander;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.link = playlist.link;
                            expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }
                // Checked after expand returns, so a cancel raised during expansion throws away
                // its result.
                if (!(null == playlistExpander)) {
                    if (playlistExpander.isCancelled()) {
                        // If the expansion was cancelled, forget about it
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }

                if (null != expandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService hears about the expansion before the current playlist is
                    // replaced and the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (null != expandedPlaylist) {
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        Radio252410_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The save runs after the EXPANDED broadcast, so receivers get that broadcast
                    // first and a separate saved or error broadcast later.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist, which is whatever the last set, load or
                // expand left there.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
                return;

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (null != playlistLoader) {
                    // The loader is marked cancelled directly, while the expander is asked to
                    // cancel itself.
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The superclass call queues the intent for onHandleIntent, cancel intents included, where
        // a cancel does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }

}
