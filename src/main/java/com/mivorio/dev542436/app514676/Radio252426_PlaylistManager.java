/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. Each step records a PlaylistStatus
 * in a volatile field and in a private SharedPreferences file, so other components can poll
 * progress through readStatus and the is... helpers. The playlist that was loaded or expanded is
 * kept in a static field that callers reach through getCurrentPlaylist and setCurrentPlaylist.
 * Expansion reads that field, so it needs an earlier load or set. Cancel requests are handled on
 * the main thread in onStartCommand, which sets a flag and cancels the active loader and expander;
 * the worker checks these after its step returns.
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

public class Radio252426_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus. It is read by sendErrorBroadcast and onDestroy, and it is
     * volatile because the main-thread callbacks read it while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and the expander of the current request are kept in fields so that onStartCommand
     * and onDestroy can cancel them from the main thread while the worker is blocked inside them.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set only by a cancel request. The worker checks it after loading and before and after
     * expansion.
     */
    private volatile boolean cancelled;

    /**
     * Prefix for every action string. getActionPrefix exposes it so that receivers can match these
     * broadcasts.
     */
    private static final String ACTION_ROOT = "com.mivorio.dev542436.app514676.Radio252426.PlaylistManager.";
    private static final String EXTRA_ROOT = "com.mivorio.dev542436.app514676.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_ROOT + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_ROOT + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_ROOT + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_ROOT + "action.CANCEL";

    /**
     * Result actions are sent only through LocalBroadcastManager, so only receivers in this
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_ROOT + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_ROOT + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_ROOT + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_ROOT + "broadcast.PLAYLIST_SAVED";

    /**
     * Package-visible error action. It always carries EXTRA_STATUS, and carries the filename and
     * playlist id only when they are non-null.
     */
    static final String ACTION_ERROR = ACTION_ROOT + "broadcast.ERROR";


    static final String EXTRA_FILENAME = EXTRA_ROOT + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_ROOT + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_ROOT + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ROOT + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ROOT + "extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_STATUS = EXTRA_ROOT + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_ROOT + "extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ROOT + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ROOT + "extra.MAX_AGE_MILLISECS";

    /**
     * The status is stored in this preferences file under PREF_STATUS, as the enum constant's
     * name.
     */
    private static final String PREF_FILE = "com.mivorio.dev542436.app514676.Radio252426.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms. It applies only when a load intent has no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives each service instance and is shared with callers in the
     * same process.
     */
    private static Playlist currentPlaylist;

    public Radio252426_PlaylistManager() {
        super("Radio252426_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_ROOT;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio252426_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise the stored name is parsed back
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    /**
     * All three predicates read the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent reaches the worker, because every result broadcast goes
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked CANCELLED only when the status is not SAVING, so
        // that destroying the service does not cut a save short. A running expansion is cancelled
        // in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) playlistBuilder.cancel();
        super.onDestroy();
    }

    // Cancel requests are handled here so they take effect while a load or expansion is still running.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set before the loader and expander are cancelled. The worker can
                // therefore report a cancellation even if neither object exists yet.
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null) playlistBuilder.cancel();
                // super.onStartCommand still queues this cancel intent, and onHandleIntent ignores
                // it because no branch matches ACTION_CANCEL.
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
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename ends the load with ERROR_LOADING, and the error
                // broadcast then has no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns, and any of the three
                    // signals outranks a playlist that was loaded successfully.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // loadPlaylist has already set the status: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reports failure without
                        // throwing. That name goes into EXTRA_STATUS.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean error = false;
                boolean saveAfterExpanding = false;
                // Reads the static playlist. If it is null, no expansion runs and the error block
                // at the end reports ERROR_EXPANDING.
                Playlist origPlaylist = currentPlaylist;
                if (origPlaylist == null) {
                    error = true;
                } else {
                    String playlistId = origPlaylist.id;
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag is read only when the filename is not the empty string. A null
                    // filename still reads it, and savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist newPlaylist = null;
                    // A cancel that arrives before expansion starts is reported here, and
                    // newPlaylist stays null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, origPlaylist.id);
                    } else if (origPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the original id and title, copies the original's
                            // metadata, and builds the new playlist from four parallel string
                            // arrays loaded from resources.
                            playlistBuilder = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] fileUrls = res.getStringArray(fileResId);
                                String[] titles = res.getStringArray(titleResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(typeResId);
                                playlistBuilder.description = origPlaylist.description;
                                playlistBuilder.author = origPlaylist.author;
                                playlistBuilder.imageUrl = origPlaylist.imageUrl;
                                playlistBuilder.copyright = origPlaylist.copyright;
                                newPlaylist = playlistBuilder.expand(fileUrls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancellation during expansion is reported even when build returned a
                    // playlist, and that playlist is then discarded.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on this same worker thread after the expanded broadcast, and
                        // moves the status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                // Reached only when there was no current playlist, so the broadcast has neither a
                // filename nor an id.
                if (error) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING itself when
                // currentPlaylist or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the saved file loads, is not cancelled and is fresh enough; in
     * every other case it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            PlaylistStatus errorStatus = null;
            try {
                // now is taken before the load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // ageMillis is 90,000,000, which is greater than the limit, so the status is
                    // STALE and null is returned. A timestamp in the future gives a negative age
                    // and is also stale.
                    long ageMillis = now - playlistFile.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for a fresh playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING. Otherwise it wraps the
     * playlist in a new loader held in playlistFile; onDestroy leaves that loader alone while the
     * status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) return;
            try {
                playlistFile.save(this, filename);
                // SAVED and its broadcast come only after save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Updates the in-memory field and the persisted copy together, so the broadcasts and
     * readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status name, which the caller has just set to the matching error or
        // cancelled value.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
