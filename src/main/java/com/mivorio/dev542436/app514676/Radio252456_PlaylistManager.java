/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread, and reports each outcome through LocalBroadcastManager broadcasts. Each request moves a
 * PlaylistStatus that is held in a volatile field and also written to private SharedPreferences.
 * Because of that, the static isLoadingOrExpanding, isExpanding and isSavingOrExpanding checks can
 * read it from any Context without a service instance. The loaded or expanded playlist is kept in
 * a static field so it survives between intents and service instances. Expand and save requests
 * work on whatever that field holds, so a load or a setCurrentPlaylist call must come first.
 * Cancel intents act on the main thread in onStartCommand, setting flags that the worker checks
 * after loading or expanding returns.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio252456_PlaylistManager extends IntentService {

    // Preference key under which the last status is stored
    private static final String STATUS_KEY = "STATUS";

    /**
     * Name of the SharedPreferences file that holds the persisted status; setStatus writes it and
     * readStatus reads it, so both must keep the same name.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev542436.app514676.Radio252456.PlaylistManager";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is used only when a load intent carries no max-age
     * extra; a value of 0 or below turns the staleness check off in loadPlaylist.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (24 * 60 * 60 * 1000); // 24 hours

    /**
     * Written on the worker thread by setStatus and read in onDestroy on the main thread, hence
     * volatile. sendErrorBroadcast and the not-loaded broadcast copy its name, so it must be set
     * before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by loadPlaylist and savePlaylist on the worker thread and marked CANCELLED from the main
     * thread by onStartCommand and onDestroy, so it is volatile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * A new expander is created for each expand request; cancel() may be called on it from the
     * main thread while expand runs on the worker.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent in onStartCommand and read by the worker after loading returns and
     * before expanding starts; it is never reset, and a new service instance starts with false.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives the service instance. It is replaced after a successful load
     * or expand, and it is read by expand and save requests.
     */
    private static Playlist currentPlaylist;

    /**
     * Max age 0 makes loadPlaylist skip the staleness test, so a saved file of any age is accepted
     * instead of the 24-hour default applying.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio252456_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    public Radio252456_PlaylistManager() {
        super("Radio252456_PlaylistManager");
    }



    /**
     * Matches the leading part of every ACTION_ and BROADCAST_ string below, but not the EXTRA_
     * keys, which use a prefix without the Radio252456 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.";
    }

    /**
     * Reads SharedPreferences rather than the field, so it reflects the last status written by any
     * instance, including one that has since stopped; returns UNKNOWN if nothing was ever written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent works through earlier
        // intents on the worker thread, so cancellation has to take effect here. A CANCEL intent
        // would reach onHandleIntent only after the running request finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // The intent is still passed to super below, and the CANCEL branch in onHandleIntent
            // does nothing with it.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save under way is not marked
        // cancelled; in any other status, a running or pending loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;    // Cancelling the service does not interrupt the thread!
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before any work, so isLoadingOrExpanding reports true to
                // callers while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING; when the filename was
                // null, the error broadcast carries no filename extra.
                if (filename  == null || "".equals(filename)) {
                    // Send error broadcast
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // loadPlaylist leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING behind, and it
                // returns a playlist only in the FRESH case.
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over a result: a playlist read before the cancel arrived is
                // dropped, and currentPlaylist keeps its old value.
                if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (playlist != null) {
                    Intent localIntent;
                    if (playlist != null) {
                        // Send broadcast
                        localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Put current playlist
                        currentPlaylist = playlist;

                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // Sent after currentPlaylist was replaced above, so a receiver calling
                        // getCurrentPlaylist gets the list whose id is in the extra.
                        this.broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without a cancel. For example, with
                    // the default max age and a file saved 25 hours earlier, age 90,000,000 ms
                    // exceeds 86,400,000, so the status is STALE and that name goes out in
                    // EXTRA_STATUS.
                    Intent localIntent =
                            new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the static field, so a setCurrentPlaylist call during
                // expansion does not change which list is expanded.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each ID defaults to 0 when absent. getStringArray throws
                    // Resources.NotFoundException for an ID that names no array, so the caller
                    // must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty filename and the flag. A null filename passes
                    // this test, and savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only a cancel that arrived before this point is seen here; one that arrives
                    // during expand is caught through the expander's isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else {
                        // Expand playlist
                        if (playlist != null) {
                            Resources res = this.getResources();
                            if (res != null) {
                                // Stored in the field before expand runs, so onStartCommand or
                                // onDestroy can cancel it meanwhile.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypeStrings = res.getStringArray(trackTypesResId);
                                    playlistExpander.title = playlist.title;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.imageUrl = playlist.imageUrl;

                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypeStrings).build();
                                }
                            }
                        }
                    }
                }

                // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
                // even if build() returned a list.
                if (playlist != null && playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and before the
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent localIntent;
                    if (expandedPlaylist != null) {
                        // Send broadcast
                        localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Put current playlist
                        currentPlaylist = expandedPlaylist;

                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(localIntent);
                    }

                    // The save runs on the same worker thread after the expanded broadcast, moving
                    // the status on to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

                } else {
                    // Covers a null currentPlaylist, a missing resources object and a null build
                    // result. In the first case playlistId stays null, so the broadcast carries no
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING and
                // sends an error broadcast instead.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }



    private Playlist loadPlaylist(String filename, long maxAge) {
        // This local shadows the static field; the static is set only by onHandleIntent, after its
        // cancellation check.
        Playlist currentPlaylist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before load, so the age is measured from when the request started rather
                // than from when reading finished.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = now - playlistFile.timestamp;  // This may be negative if the device's clock is set backwards
                    // With maxAge 86,400,000, a timestamp 3,600,000 ms before now gives age
                    // 3,600,000 and FRESH, while one 90,000,000 ms before gives STALE and no
                    // playlist. With maxAge 0, any age passes.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        currentPlaylist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(currentPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the general one to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // The status is set to ERROR_SAVING before sendErrorBroadcast so the broadcast carries
        // that name.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onDestroy's SAVING check leaves this loader running.
        playlistFile = new Playlist.PlaylistLoader(playlist);

        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows setStatus, and a receiver calling readStatus sees it.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                // The stored string must be a PlaylistStatus constant name, as putStatus writes;
                // valueOf throws for any other name.
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }



    private void sendErrorBroadcast(final String filename, final String playlistId) {
        // Send broadcast
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers set the failure status first. The filename and id
        // extras are added only when they are non-null.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    private void sendSavedBroadcast(final String filename) {
        // Send broadcast
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(localIntent);
    }


    /**
     * Actions handled by this Service and broadcasts sent by it.
     **/
    private static final String ACTION_LOAD = "com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.broadcast.ERROR";

    /**
     * Keys for Intent extras.
     **/
    private static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
