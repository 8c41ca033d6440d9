/*
 * Runs playlist load, expand, save and cancel requests as an IntentService. onHandleIntent handles
 * each intent on the worker thread, one at a time, while onStartCommand intercepts cancel requests
 * on the main thread before they are queued. Every step goes through setStatus, which keeps the
 * status in a volatile field and commits it to private SharedPreferences, so static helpers such
 * as readStatus and isExpanding can query it from other components. Results go out as
 * LocalBroadcastManager intents carrying the file name, playlist id or status name. The static
 * currentPlaylist is set by a load and read by expand and save, so those expect a playlist to be
 * there first.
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

public class Radio252402_PlaylistManager extends IntentService {

// OPERATION_LOAD
    private static final String ACTION_LOAD = "com.mivorio.dev542436.app514676.Radio252402.PlaylistManager.action.LOAD";
    /**
     * Extras shared by several operations; the FILENAME and PLAYLIST_ID keys are also reused as
     * extras in the outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Broadcast actions are built from getPrefix() during static initialisation, so they all share
     * that prefix and receivers must match these exact strings.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = com.mivorio.dev542436.app514676.Radio252402_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = com.mivorio.dev542436.app514676.Radio252402_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = com.mivorio.dev542436.app514676.Radio252402_PlaylistManager.getPrefix() + "broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";

// OPERATION_SAVE
    private static final String ACTION_SAVE = "com.mivorio.dev542436.app514676.Radio252402.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = com.mivorio.dev542436.app514676.Radio252402_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";

// OPERATION_EXPAND
    private static final String ACTION_EXPAND = "com.mivorio.dev542436.app514676.Radio252402.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED = com.mivorio.dev542436.app514676.Radio252402_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Resource ids of string arrays that the expand branch reads with getStringArray; a missing
     * extra defaults to 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

// OPERATION_CANCEL
    private static final String ACTION_CANCEL = "com.mivorio.dev542436.app514676.Radio252402.PlaylistManager.action.CANCEL";

// Status for all operations
    private static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";

    /**
     * Written on the worker thread by loadPlaylist, savePlaylist and the expand branch, and read
     * on the main thread by onStartCommand and onDestroy to cancel work in progress, hence
     * volatile.
     */
    private volatile com.mivorio.dev542436.app514676.Playlist.PlaylistLoader loader;
    private volatile com.mivorio.dev542436.app514676.Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent in onStartCommand; nothing in this class clears it, so it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String PREFS_NAME = "com.mivorio.dev542436.app514676.Radio252402.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; replaced by each successful load or expansion.
     */
    private static Playlist currentPlaylist;

    public Radio252402_PlaylistManager() {
        super("Radio252402_PlaylistManager");
    }

/*
** Package-private static methods
 */

    static Intent createLoadIntent(Context callerContext, String fileName) {

        // A max age of 0 turns off the staleness check in loadPlaylist, so intents built here
        // accept a file of any age; the one-day default in onHandleIntent applies only when this
        // extra is absent.
        Intent intent = new Intent(ACTION_LOAD, null, callerContext, Radio252402_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    /**
     * Returns UNKNOWN when setStatus has never written the key; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                String name = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(name);
            }
        }

        return result;

    }

    static boolean isExpanding(ContextWrapper ctx) {

        return readStatus(ctx) == PlaylistStatus.EXPANDING;

    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {

        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {

        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;

    }

    public static String getPrefix() {
        return "com.mivorio.dev542436.app514676.Radio252402.PlaylistManager.";
    }

    /**
     * Lets other code replace the playlist that the expand and save operations work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;

    }


/*
** IntentService methods
 */

    @Override
    public void onCreate() {

        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Runs on the IntentService worker thread, one intent at a time; a null intent or an unknown
     * action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is committed first so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

// If file name is empty, notify of error and exit
                if (fileName == null || "".equals(fileName)) {
                    // Status is set before broadcastError because the broadcast carries the
                    // current status name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;

                }

                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and returns
                // non-null only for a fresh, uncancelled, successful load.
                playlist = loadPlaylist(fileName, maxAgeMillisecs);

// If playlist was cancelled while it was being loaded, notify an error
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                    // Cancellation is checked before the result, so a playlist read before the
                    // cancel took effect is dropped and currentPlaylist is left as it was.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);

                }
// Playlist was not returned, notify that
                else if (playlist == null) {

                    // Receivers learn why nothing loaded from the status name: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader reported a failure without
                    // throwing.
                    Intent ntIntent = new Intent();
                    ntIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    ntIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    ntIntent.putExtra(EXTRA_STATUS, status.name());
                    ntIntent.putExtra(EXTRA_FILENAME, fileName);

                    broadcaster.sendBroadcast(ntIntent);

                }
// Playlist found, notify its loading and set it as the current playlist
                else if (playlist != null) {

// Notify playlist loading
                    Intent ntIntent = new Intent();
                    ntIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    ntIntent.addCategory(Intent.CATEGORY_DEFAULT);

// Set it as the current playlist
                    currentPlaylist = playlist;

                    ntIntent.putExtra(EXTRA_FILENAME, fileName);
                    // Only the id travels in the broadcast; the playlist object itself is
                    // reachable through getCurrentPlaylist.
                    ntIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(ntIntent);

                }

            }   // OPERATION_LOAD
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Works on the playlist left by an earlier load, expansion or setCurrentPlaylist
                // call; with none, ERROR_EXPANDING is broadcast with neither file name nor id.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {

                    final String id = sourcePlaylist.id;

                    Playlist expandedPlaylist = null;
                    // A missing id gives 0, which is never a valid resource, so getStringArray
                    // would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name disables saving; a null name passes this test but is then
                    // rejected by savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

// If the operation was cancelled before expanding, notify an error
                    if (cancelled) {

                        // A cancel that arrived before expansion starts ends the request here
                        // without building anything.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;

                    } else if (sourcePlaylist != null) {

                        final Resources res = getResources();
                        if (res != null) {

                            // Stored in the field so a cancel on the main thread can reach the
                            // expander while expand is running.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {

                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

                            }

                        }

                    }

// If playlist was cancelled while it was being expanded, notify an error
                    if ((expander != null && expander.isCancelled())) {

                        // The expander's own cancel flag is checked after expand returns, so a
                        // cancel received mid-expansion discards the result.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);

                    }
                    else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {

// Notify playlist expanding
                            Intent ntIntent = new Intent();
                            ntIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            ntIntent.addCategory(Intent.CATEGORY_DEFAULT);

// Set it as the current playlist
                            currentPlaylist = expandedPlaylist;
                            ntIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(ntIntent);

                        }

                        // Runs after EXPANDED is broadcast, so the status then moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, fileName);

                    }
                    else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);

                    }

                }
                else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }

            } // OPERATION_EXPAND
            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // savePlaylist checks for a null playlist or an empty name and reports
                // ERROR_SAVING in that case.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            }
            else if (ACTION_CANCEL.equals(action)) {
// Cancellation is handled in onStartCommand
            }

        }

    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
     * work that onHandleIntent is still doing; the cancel intent is still handed to super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Both workers are flagged so the isCancelled checks in onHandleIntent see the
                // cancel once load or expand returns.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }

        }

        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onDestroy() {

// Stop playlist loading
        if (status != PlaylistStatus.SAVING) {

            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

        }

// Stop playlist expanding
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();

    }

/*
** Private instance methods
 */

    private void setStatus(PlaylistStatus newStatus) {

        // Keeps the in-memory copy used by broadcasts and the stored copy read by readStatus in
        // step.
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);

    }

    private void putStatus(String key, PlaylistStatus value) {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as setStatus returns.
                editor.putString(key, value.name());
// Commit the edits!
                editor.commit();
            }
        }

    }

    /**
     * Returns null on every path except a fresh, successful load; the reason is left in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before reading because loader.timestamp is only known once the file has
                // loaded.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if(loader.isCancelled() || loader.hasFailed()) {
// Loading was cancelled or interrupted while reading the file
                } else {
                    // Example: with maxAgeMillisecs 86400000 and a timestamp two days before now,
                    // elapsed is 172800000, so the result is STALE; a negative elapsed (timestamp
                    // after now) is stale too, and a max age of 0 or less skips the check.
                    final long elapsedTimeMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (elapsedTimeMillisecs < 0 || elapsedTimeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;

    }

    /**
     * Saves through a loader wrapping the playlist and ends with either SAVED plus a saved
     * broadcast, or ERROR_SAVING plus an error broadcast for a missing playlist, empty name or
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        boolean error = true;

// If there is a playlist and the file name is not empty
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            error = false;
        }

        if (!error) {

            setStatus(PlaylistStatus.SAVING);
            // The SAVING status set just before keeps onDestroy from cancelling this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }

            }

        }

// If an error was produced
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }

    }

    private void broadcastSaved(String fileName) {

        Intent ntIntent = new Intent();
        ntIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        ntIntent.addCategory(Intent.CATEGORY_DEFAULT);

        ntIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(ntIntent);

    }

    /**
     * The status name is always included; file name and playlist id are added only when non-null,
     * so an absent extra means that value was not known.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent ntIntent = new Intent();
        ntIntent.setAction(BROADCAST_ERROR);
        ntIntent.addCategory(Intent.CATEGORY_DEFAULT);

        ntIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            ntIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            ntIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(ntIntent);

    }

}
