/*
 * Runs playlist work on the IntentService worker thread. It loads a stored playlist and checks its
 * age, expands the current playlist with track data from string-array resources, and saves it back
 * to a file. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so the static readers can query progress from any context. Outcomes are announced
 * through local broadcasts. The loaded or expanded playlist is kept in a static field shared by
 * the static accessors and by later EXPAND and SAVE intents, and AudioService is told about each
 * newly loaded or expanded playlist. Cancellation arrives through onStartCommand on the main
 * thread and is checked by onHandleIntent after the long-running calls return.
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

public class Radio252421_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_LOAD = "com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.broadcast.ERROR";

    // Extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
    /**
     * The only public extra key, so receivers of the loaded, expanded and error broadcasts can
     * read the playlist id.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";

    /**
     * Shared preferences file for storing the playlist status.
     */
    private final static String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev542436.app514676.Radio252421.PlaylistManager";

    /**
     * Mirror of the last status written by setStatus. broadcastError reads it, so it must be set
     * before each error broadcast. It is volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    // Holds the current downloaded and expanded playlist.
    private static Playlist currentPlaylist = null;

    // File loader
    private volatile Playlist.PlaylistLoader loader = null;

    // Playlist expander
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set only by a CANCEL intent in onStartCommand and not reset within this instance.
     */
    private volatile boolean cancelled = false;

    /**
     * Returns the prefix shared by the ACTION_ and BROADCAST_ strings. The EXTRA_ keys use a
     * different prefix without the Radio252421 part.
     */
    public static String getPrefix() {
        return "com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.";
    }

    public Radio252421_PlaylistManager() {
        super("Radio252421_PlaylistManager");
    }

    /**
     * @return playlist status stored in shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when no status has been stored yet, for example before the first
        // setStatus call.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            // Stored values come from PlaylistStatus.name() in storeStatus, so valueOf maps them
            // back to the same constant.
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Treats EXPANDING as part of loading. isSaving treats it as part of saving too, so during
        // an expand both return true.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While a save is in progress, the loader holds the playlist being written and is not
        // marked cancelled. A loader that is still loading is marked cancelled.
        if (status != PlaylistStatus.SAVING) {

            if (loader != null && (loader.isPending() || loader.isRunning()) ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // A pending or running expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so nothing is done.
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            PlaylistStatus finalStatus;
            // LOADING is recorded before the filename is validated, so readers see the load as
            // started even when it fails at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A null or empty filename ends with ERROR_LOADING and an error broadcast, without
            // calling the loader.
            if (filename == null || "".equals(filename)) {
                finalStatus = PlaylistStatus.ERROR_LOADING;

            } else {
                Playlist result = loadPlaylist(filename, maxAgeMillisecs);

                // Any cancel flag wins over the result. A playlist loaded just before a cancel
                // arrived is dropped and reported as CANCELLED_LOADING.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {

                    finalStatus = PlaylistStatus.CANCELLED_LOADING;

                } else if (result == null) {

                    // The NOT_LOADED broadcast carries whichever status loadPlaylist left, such as
                    // STALE or NOT_FOUND, so receivers can tell the cases apart. No separate error
                    // broadcast follows.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // A null finalStatus means the outcome has already been broadcast.
                    finalStatus = null;

                } else {

                    if (result != null) {
                        // Store the result.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current one before receivers are
                        // notified, so a receiver calling getCurrentPlaylist sees it.
                        currentPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    finalStatus = null;
                }
            }

            if (finalStatus != null) {
                // setStatus runs first because broadcastError sends the status field.
                setStatus(finalStatus);
                broadcastError(filename, null);
            }

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.

        } else if (ACTION_EXPAND.equals(action)) {

            // EXPAND works on whatever getCurrentPlaylist holds, so a LOAD or setCurrentPlaylist
            // must come first. With no playlist it fails as ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = getCurrentPlaylist();

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The id is kept so that error broadcasts after expansion still name the playlist
            // being expanded.
            String newPlaylistId = playlist.id;

            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a non-empty filename.
            // A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;

            // A cancel received before expansion starts skips the resource reads entirely.
            if (cancelled) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;

            } else {

                final Resources resources = getResources();

                if (resources != null) {

                    // The expander is stored in the field before expanding, so onStartCommand or
                    // onDestroy can cancel it midway.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                    if (expander != null) {

                        // The new playlist takes its id and title from the constructor, and its
                        // link, image URL and description from the current playlist. Its tracks
                        // come from the four resource arrays.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.link = playlist.link;
                        expander.imageUrl = playlist.imageUrl;
                        expander.description = playlist.description;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation is checked before the result, so a playlist built just as a cancel
            // arrived is discarded.
            if (expander != null && expander.isCancelled()) {
                // Expansion has been cancelled, so end.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, newPlaylistId);

            } else if (expandedPlaylist != null) {
                // The order is: status EXPANDED, then AudioService, then the shared playlist and
                // its broadcast, then the optional save. The save moves the status on to SAVING
                // and then to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // Reached when resources were unavailable or build returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, newPlaylistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist. The shared current playlist is
            // what gets written, and a null one ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), filename);
        }
    }

    /**
     * Loads a playlist from the given file.
     *
     * @param filename Filename of the stored playlist.
     * @return The loaded playlist, or null if it is stale, was cancelled or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long staleAfterMilliseconds) {

        Playlist result = null;
        PlaylistStatus failure;
        // Each call replaces the loader field, so a cancel or onDestroy acts on this load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // The time is taken before loading, so time spent reading the file does not add to
                // the measured age.
                long requestTime = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed load returns null without changing the status, leaving
                // whatever the caller set.
                if (loader.isCancelled() || loader.hasFailed()) {

                    result = null;

                } else {

                    long age = requestTime - loader.timestamp;
                    boolean playlistIsStale;

                    // A limit of 0 or less turns the check off, as createLoadIntent does. With the
                    // one-day default of 86400000 ms, a file saved 25 hours earlier gives an age
                    // of 90000000 and is stale. A timestamp later than the request time gives a
                    // negative age and also counts as stale.
                    if (staleAfterMilliseconds > 0 && (age < 0 || age > staleAfterMilliseconds)) {
                        playlistIsStale = true;
                    } else {
                        playlistIsStale = false;
                    }

                    if (playlistIsStale) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        // The playlist is built only for a fresh file. AudioService hears of it
                        // before onHandleIntent stores it and broadcasts PLAYLIST_LOADED.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }

                // Returning here skips the setStatus(failure) below, which runs only after one of
                // the catches.
                return result;

            } catch (FileNotFoundException ex) {
                // A missing file is reported separately as NOT_FOUND. Other I/O errors become
                // ERROR_LOADING.
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(failure);
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        boolean success = false;

        // Both a playlist and a non-empty filename are required. Otherwise nothing is written and
        // the status becomes ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Saving goes through a PlaylistLoader that wraps the playlist, kept in the loader
            // field. onDestroy leaves it uncancelled while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED and the saved broadcast follow only when the save call returns without
                    // throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    success = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // All failures, including bad arguments, share one error path that reports the filename.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void storeStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the value is stored before setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, which keeps the field and the stored STATUS key in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS is taken from the field at send time, so callers set the failure status
        // first. The filename and id are added only when given.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                // This runs on the main thread as soon as the intent arrives, whereas
                // onHandleIntent handles intents one at a time on the worker thread. Setting the
                // flags here lets a load or expand already in progress see the cancel.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf ends the service. onDestroy then repeats the cancellation, under its
                // own checks, for a loader or expander still pending or running.
                stopSelf();
            }
        }

        // The intent is still handed to IntentService for queuing. onHandleIntent does nothing for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio252421_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a load started from this intent is
        // never reported as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Lets callers choose the playlist that a later EXPAND or SAVE intent acts on.
     */
    static void setCurrentPlaylist(Playlist selectedPlaylist) {
        currentPlaylist = selectedPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
