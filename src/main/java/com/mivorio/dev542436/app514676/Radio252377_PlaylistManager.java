/*
 * IntentService that loads, expands and saves a playlist, handling LOAD, EXPAND and SAVE intents
 * one at a time on its worker thread. CANCEL is caught earlier in onStartCommand on the main
 * thread, where it flags and cancels the current loader or expander. Each step's status is kept in
 * a field and in SharedPreferences, so the static getStatus and is* helpers can read it from any
 * context. The loaded or expanded playlist is held in the static sharedPlaylist, which EXPAND and
 * SAVE read, so a LOAD or setSharedPlaylist must come first. Results go out as local broadcasts
 * carrying the filename, playlist id or status.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio252377_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = "com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String STATUS = "STATUS";

    /**
     * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the last status written by setStatus; broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance. A successful LOAD, a successful EXPAND or
     * setSharedPlaylist writes it; EXPAND and SAVE read it.
     */
    private static Playlist sharedPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Only ever set to true in the shown code, so after a CANCEL every LOAD or EXPAND this
     * instance still checks is reported as cancelled.
     */
    private volatile boolean cancelled;


    public Radio252377_PlaylistManager() {
        super("Radio252377_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio252377_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist (it tests maxAge > 0), so the
        // one-day default in onHandleIntent does not apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Preferences name must match the one in saveStatus, or this always returns UNKNOWN.
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252377.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            // The stored value is an enum name written by saveStatus. valueOf throws
            // IllegalArgumentException for a name that is not a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * helpers return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Every ACTION_ and BROADCAST_ name starts with this prefix; the EXTRA_ names do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.";
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in onHandleIntent, broadcastError
        // and savePlaylist goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, playlistLoader is the loader savePlaylist created to write the file, so it
        // is not marked cancelled; otherwise a pending or running load is cancelled.
        if(status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms (24 × 60 × 60 × 1000, one day) when the extra is
                // absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a CANCEL during the load
                    // reports CANCELLED_LOADING even when loading returned a playlist. Because &&
                    // binds tighter than ||, each null check guards only its own isCancelled call.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent intentPlaylistLoaded = new Intent();
                        intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver calling getSharedPlaylist
                        // gets this playlist.
                        sharedPlaylist = playlist;
                        intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(intentPlaylistLoaded);
                    } else {
                        Intent intentPlaylistNotLoaded = new Intent();
                        intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                        // If the loader failed without throwing, no status is set and it stays
                        // LOADING.
                        intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever the last LOAD or setSharedPlaylist stored; with nothing stored,
                // the outer else reports ERROR_EXPANDING with no filename or id.
                final Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // All four ids must be supplied. A missing one defaults to 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename that is not empty. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    // A CANCEL that arrived before expansion begins skips the expander entirely.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;

                    } else if (playlist != null) {

                        Resources res = getResources();

                        if (res != null) {
                            // The expander is built with the source playlist's id and title and
                            // gets the rest of its metadata copied over. It receives the four
                            // arrays in the order files, titles, descriptions, track types.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if(playlistExpander != null) {

                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;

                                expanded = playlistExpander.expand(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId))
                                        .build();
                            }
                        }
                    }

                    // A cancelled expander wins over a built result, the same as for loading.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast and before any save.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {

                            Intent intentPlaylistExpanded = new Intent();
                            intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later SAVE
                            // writes the expanded version.
                            sharedPlaylist = expanded;
                            intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            localBroadcastManager.sendBroadcast(intentPlaylistExpanded);
                        }

                        if (saveAfterExpanding) {
                            // Status then moves EXPANDED → SAVING → SAVED or ERROR_SAVING, and a
                            // separate SAVED or error broadcast follows the EXPANDED one.
                            savePlaylist(expanded, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the current shared playlist; if none is stored, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so CANCEL takes effect at
        // once instead of waiting behind queued intents. The intent still goes to super, and
        // onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels a pending or running expander
            // and, unless SAVING, the loader.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist from the given file. Returns null if it could not be
     * loaded or is older than maxAge (when maxAge is positive).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Assigned to the field before load starts, so onStartCommand can cancel it mid-load.
        playlistLoader =  new Playlist.PlaylistLoader();

        if(playlistLoader != null) {
            try {
                // Taken before loading, so the time the load itself takes does not count toward
                // the age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    long age = now - playlistLoader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge, so the status is STALE and null is returned. A timestamp
                    // in the future gives a negative age and is treated as stale too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);

                    }
                    else {
                        // FRESH is set and AudioService notified only for a playlist within its
                        // age limit.
                        Playlist playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;

    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use, without a LOAD.
     */
    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Radio252377_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Updates both copies, so broadcasts (which read the field) and getStatus (which reads
     * preferences) agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // commit writes synchronously on the worker thread, so the new status can be read through
        // getStatus once setStatus returns.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev542436.app514676.Radio252377.PlaylistManager", MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {

                editor.putString(key, status.name());

                // Commit the edits!
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell the cause; filename and playlist id are
     * added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intentError = new Intent();
        intentError.setAction(BROADCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intentError.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intentError);
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING with no write. Otherwise a
     * new loader wrapping the playlist replaces playlistLoader, which is why onDestroy leaves the
     * loader alone while SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;

            } else {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED is set and broadcast only after save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intentPlaylistSaved = new Intent();
                    intentPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intentPlaylistSaved);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
}
