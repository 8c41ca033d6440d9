/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step's status in shared preferences and reports outcomes through in-process
 * local broadcasts. A load reads a saved playlist through PlaylistLoader and keeps it in the
 * static currentPlaylist. An expand builds a new playlist from that current one plus string-array
 * resources, can then save it, and a save writes currentPlaylist to a file. Cancel requests arrive
 * on the main thread in onStartCommand and reach the worker through volatile fields, while other
 * components read progress through the static status helpers, which go through the preferences
 * rather than a service instance.
 */
package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252432_PlaylistManager extends IntentService {
    /**
     * Actions and broadcast names are built on PREFIX while extras use the separate EXTRA_PREFIX,
     * so senders and receivers must use these constants rather than rebuild the strings.
     */
    public static final String PREFIX = "com.mivorio.dev542436.app514676.Radio252432.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev542436.app514676.Radio252432.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.";
    public static final String ACTION_LOAD =
            PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE =
            PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            PREFIX + "broadcast.ERROR";

    /**
     * Default maximum age of one day (86,400,000 ms), used only when a load intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS =
            DateUtils.DAY_IN_MILLIS;

    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * the shown code only ever sets it to true.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept as fields so onStartCommand and onDestroy can cancel whichever worker is in flight;
     * each new load, save or expand replaces the previous one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives any single service instance and can be read or replaced
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio252432_PlaylistManager() {
        super("Radio252432_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept the saved playlist however old it is, so a load
     * started this way never ends as STALE.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio252432_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                MAX_PLAYLIST_AGE_MILLISECS);
                // A missing or empty filename goes straight to ERROR_LOADING without creating a
                // loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result: even a playlist that did load is dropped
                    // if the flag or either worker reports cancelled, and receivers get
                    // BROADCAST_ERROR with CANCELLED_LOADING.
                    boolean loadCancelled = cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled());
                    if (loadCancelled) {
                        status = PlaylistStatus.CANCELLED_LOADING;
                        saveStatus(PREF_PLAYLIST_STATUS, status);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes currentPlaylist before the broadcast is
                            // sent, so a receiver calling getCurrentPlaylist sees it.
                            if (currentPlaylist != playlist) {
                                currentPlaylist = playlist;
                            }
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without cancellation;
                        // EXTRA_STATUS tells why, for example STALE, NOT_FOUND or ERROR_LOADING,
                        // or still LOADING when the loader reported failure, since loadPlaylist
                        // sets no status in that branch.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    status = PlaylistStatus.ERROR_LOADING;
                    saveStatus(PREF_PLAYLIST_STATUS, status);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                status = PlaylistStatus.EXPANDING;
                saveStatus(PREF_PLAYLIST_STATUS, status);
                // Expansion needs a playlist already loaded or set; without one it ends at once
                // with ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Captured before expansion so the error broadcasts name the source playlist,
                    // not the result.
                    String sourcePlaylistId = playlist.id;
                    // Each id defaults to 0 and is passed to getStringArray, which throws
                    // Resources.NotFoundException for an id with no string-array resource, so
                    // senders must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING after the expanded broadcast.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // The flag is checked once before work starts; a cancel that arrives while
                    // expand runs is caught afterwards through the expander.
                    if (cancelled) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        saveStatus(PREF_PLAYLIST_STATUS, status);
                        expandedPlaylist = null;
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(
                                        playlist.id,
                                        playlist.title );
                                if (expander != null) {
                                    String[] selectedFiles = resources
                                            .getStringArray(filesResId);
                                    String[] selectedTitles = resources
                                            .getStringArray(titlesResId);
                                    String[] selectedDescriptions = resources
                                            .getStringArray(descriptionsResId);
                                    String[] selectedTrackTypes = resources
                                            .getStringArray(trackTypesResId);
                                    expander.artist = playlist.artist;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.album = playlist.album;
                                    expander.genre = playlist.genre;
                                    expandedPlaylist = expander.expand(
                                            selectedFiles, selectedTitles,
                                            selectedDescriptions,
                                            selectedTrackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked before the result so a cancel that landed during expand discards
                    // even a playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        saveStatus(PREF_PLAYLIST_STATUS, status);
                        sendErrorBroadcast(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) {
                        status = PlaylistStatus.EXPANDED;
                        saveStatus(PREF_PLAYLIST_STATUS, status);
                        // AudioService is passed the expanded playlist, which replaces
                        // currentPlaylist below.
                        AudioService.onPlaylistExpanded( expandedPlaylist );
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist switches to the expanded playlist before the
                            // broadcast, whose EXTRA_PLAYLIST_ID is the expanded id rather than
                            // the source id.
                            if (currentPlaylist != expandedPlaylist) {
                                currentPlaylist = expandedPlaylist;
                            }
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this same worker thread after the broadcast, so
                        // BROADCAST_PLAYLIST_SAVED or BROADCAST_ERROR always follows
                        // BROADCAST_PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        status = PlaylistStatus.ERROR_EXPANDING;
                        saveStatus(PREF_PLAYLIST_STATUS, status);
                        sendErrorBroadcast(null, sourcePlaylistId);
                    }
                } else {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    saveStatus(PREF_PLAYLIST_STATUS, status);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                status = PlaylistStatus.SAVING;
                saveStatus(PREF_PLAYLIST_STATUS, status);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current when this intent is handled, which after an expand is
                // the expanded playlist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Status goes SAVING, then SAVED or ERROR_SAVING; a null playlist or a null or empty
        // filename fails without creating a loader, and an IOException from save becomes
        // ERROR_SAVING with BROADCAST_ERROR.
        if (playlist != null && filename != null && !"".equals(filename)) {
            status = PlaylistStatus.SAVING;
            saveStatus(PREF_PLAYLIST_STATUS, status);
            // Stored in the field so a cancel can mark it, though onDestroy leaves it alone while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    status = PlaylistStatus.SAVED;
                    saveStatus(PREF_PLAYLIST_STATUS, status);

                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    status = PlaylistStatus.ERROR_SAVING;
                    saveStatus(PREF_PLAYLIST_STATUS, status);
                    sendErrorBroadcast(filename, null);
                }
            }
        } else {
            status = PlaylistStatus.ERROR_SAVING;
            saveStatus(PREF_PLAYLIST_STATUS, status);
            sendErrorBroadcast(filename, null);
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
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled on destroy while status is SAVING; otherwise any pending or
        // running loader and expander are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * recent enough; every other path returns null, and all of them except a failed or cancelled
     * loader record the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // now is taken before load, so age counts from the start of the load; with the
                // default 86,400,000 ms limit, a timestamp 90,000,000 ms before now gives STALE,
                // and a timestamp later than now gives a negative age, which is also STALE unless
                // the limit is 0 or less.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader != null && loader.hasFailed()) {
                    playlist = null;
                } else {
                    final long age = now - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if (maxAgeMillis <= 0 || age >= 0
                            && age <= maxAgeMillis) {
                        playlist = loader.getPlaylist(this);
                        status = PlaylistStatus.FRESH;
                        saveStatus(PREF_PLAYLIST_STATUS, status);
                        // AudioService is notified only for a fresh playlist, and before the load
                        // broadcast goes out.
                        AudioService.onPlaylistLoaded( playlist );
                    } else {
                        playlist = null;
                        status = PlaylistStatus.STALE;
                        saveStatus(PREF_PLAYLIST_STATUS, status);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                status = PlaylistStatus.NOT_FOUND;
                saveStatus(PREF_PLAYLIST_STATUS, status);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                status = PlaylistStatus.ERROR_LOADING;
                saveStatus(PREF_PLAYLIST_STATUS, status);
            }
        }
        return playlist;
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String filename,
            String sourcePlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Taken from the status field, so each caller sets the failure status before calling.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (sourcePlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Same effect as the inline assign-then-saveStatus pairs used in the other branches.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_PLAYLIST_STATUS, status);
    }

    /**
     * Reads the persisted status, so it works without a running service; a missing key gives
     * UNKNOWN, and a stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_PLAYLIST_STATUS)) {
                String statusName = preferences.getString(PREF_PLAYLIST_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers report only the last persisted status, not whether a service is actually
     * running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
}
