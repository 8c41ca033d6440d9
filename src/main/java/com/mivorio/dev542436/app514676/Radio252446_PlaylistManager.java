/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from the currently loaded one plus four string-array resources, and SAVE
 * writes the loaded playlist to a file. Each step records a PlaylistStatus in a volatile field and
 * in private SharedPreferences, so the static helpers such as isLoading can read the state from
 * any context without a service instance. Results go out as local broadcasts carrying the
 * filename, the playlist id or the status name. The latest loaded or expanded playlist is kept in
 * a static field that callers can read or replace. A CANCEL intent is caught in onStartCommand,
 * before it is queued, so it can flag and cancel the running loader or expander and stop the
 * service.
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

public class Radio252446_PlaylistManager extends IntentService {
    private static final String STATUS_KEY = "STATUS";
    /**
     * Preference file shared by saveStatus and readStatus, so the last status outlives the service
     * instance and can be read by static callers.
     */
    private static final String PREFS_NAME = "com.mivorio.dev542436.app514676.Radio252446.PlaylistManager";
    private static final String ACTION_PREFIX = "com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.extra.";
    private static final String CANCEL = "com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.action.CANCEL";
    private static final String LOAD = "com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.action.SAVE";
    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A value of 0 turns off the staleness check in loadPlaylist; when the extra is absent, LOAD
     * uses one day instead.
     */
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String STATUS = EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_LOADED = "com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR = "com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Once set it stays set for this instance, so a later LOAD or EXPAND
     * handled by the same instance also reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus call; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it to tell receivers why an operation ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The in-flight expander and loader are held in fields so that onStartCommand and onDestroy,
     * which run on the main thread, can cancel them while the worker thread is busy.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Static so it outlives the service. It is replaced after a successful load or expansion or
     * through setLoadedPlaylist, and it is the input for both EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    public Radio252446_PlaylistManager() {
        super("Radio252446_PlaylistManager");
    }

    /**
     * Sets max age to 0, which disables the staleness check, so any readable file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Radio252446_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader was neither cancelled nor failed and the file's age
     * is within maxAge. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING;
     * the cancelled or failed path leaves the status at LOADING, as the caller set it. Example:
     * maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives age 90,000,000 > maxAge, so
     * the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistFile = new Playlist.PlaylistLoader();
        if ((playlistFile == null)) {
            return null;
        }
        try {
            // Taken before the read, so the age is measured from when loading started rather than
            // when it ended.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                // nothing usable was read
            } else
            {
                long age = now - playlistFile.timestamp; // ms
                // A negative age means the stored timestamp is in the future; it is treated as
                // stale too, but only when maxAge is positive.
                if ((maxAge > 0) && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else
                {
                    Playlist playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before returning; the PLAYLIST_LOADED broadcast and the
                    // static field update happen later in onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Returns UNKNOWN when there are no preferences or no stored key. A stored name that matches
     * no enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null)) {
            if ((settings.contains(STATUS_KEY))) {
                String statusName = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, with
     * no write. Otherwise the status moves to SAVING, then to SAVED with a PLAYLIST_SAVED
     * broadcast, or to ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            // SAVING is recorded before the writer replaces playlistFile, so onDestroy leaves this
            // writer running instead of marking it cancelled mid-write.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if ((playlistFile == null)) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory field and the preferences together, so broadcasts from this instance
     * and static readers such as isLoading see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved( String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null)) {
            SharedPreferences.Editor editor = settings.edit();
            if ((editor != null)) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously and blocks the calling thread; every shown setStatus
                // call comes from onHandleIntent, so it runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status name so receivers can tell which operation
     * failed and how; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if ((filename != null)) {
            intent.putExtra(FILENAME, filename);
        }
        if ((playlistId != null)) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expansion replaces
     * the loaded playlist and may end in a save.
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
        // Created before any intent is handled, so every broadcast helper can use broadcastManager
        // without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the writer is not cancelled, so a file write can finish. A load that is
        // running or pending is marked CANCELLED directly, and a running or pending expander is
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null)) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if ((expander != null)) {
            if ((expander.isRunning() || expander.isPending())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // The default is 1000*60*60*24 = 86,400,000 ms, i.e. one day, when the intent has
                // no max-age extra.
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns and wins over a successful
                    // result, which is then dropped without updating loadedPlaylist.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if ((playlist != null)) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result that was not caused by cancellation. The status extra is
                        // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
                        // failed without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(STATUS, status.name());
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename; the error broadcast then has no
                    // FILENAME extra when it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND.equals(action)) {
                // EXPAND needs a playlist stored earlier by LOAD, EXPAND or setLoadedPlaylist.
                // Without one it ends in ERROR_EXPANDING with neither filename nor id in the
                // broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = getLoadedPlaylist();
                if ((sourcePlaylist != null)) {
                    String playlistId = sourcePlaylist.id;
                    // All four ids must name string arrays; an absent extra yields 0.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // An empty filename turns saving off here. A null filename passes this test,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel that arrived earlier stops the expansion before any resources are
                    // read, and the intent returns straight away.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else
                    {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if ((expander != null)) {
                                String[] mediaFiles = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                // The source playlist's metadata is copied onto the expander
                                // before expand, so the built playlist keeps the original
                                // description, image, author and link.
                                currentExpander.description = sourcePlaylist.description;
                                currentExpander.imageUrl = sourcePlaylist.imageUrl;
                                currentExpander.author = sourcePlaylist.author;
                                currentExpander.link = sourcePlaylist.link;
                                playlist =
                                        currentExpander.expand(mediaFiles, titles, descriptions, trackTypes)
                                           .build();
                            }

                        }

                    }
                    // An expander cancelled from onStartCommand while expand ran takes precedence
                    // over any playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // The order matters: EXPANDED is set, AudioService is told, loadedPlaylist
                        // is replaced and broadcast, then the optional save runs. The save writes
                        // the expanded playlist and leaves the final status at SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if ((playlist != null)) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // Saves whatever is in the static loadedPlaylist at this moment; if nothing has
                // been loaded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                Playlist playlistToSave = loadedPlaylist;
                savePlaylist(playlistToSave, filename);
            } else if (CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead of
     * waiting behind the intent being handled. The CANCEL intent is still passed to super, so it
     * is queued and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                // stop any running load or expansion before the queued intents are handled
                cancelled = true;
                if ((playlistFile != null)) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ((expander != null)) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
