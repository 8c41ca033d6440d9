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
 * An {@link IntentService} subclass for loading, expanding and saving Playlist files.
 */
public class Radio252450_PlaylistManager extends IntentService {

    /**
     * Flag to tell whether cancel has been called
     */
    private volatile boolean cancelled;

    /**
     * Playlist Loader for loading and saving files
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Playlist Expander for converting items that include playlist items into individual items
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Current status of updating playlist media
     */
    private volatile PlaylistStatus status;

    /**
     * Currently set playlist;
     */
    private static Playlist currentPlaylist;

    /**
     * A reference to the BroadcastManager used to transmit broadcasts to any interested parties
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Constructor
     */
    public Radio252450_PlaylistManager() {
        super("Radio252450_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN. The shared preferences keep whatever value
        // was last written until setStatus runs again.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an Intent that can be used to load Playlist from file.
     * <p/>
     *
     * @param context context to pass to Intent
     * @param pathName path and filename of file to load playlist from
     * @return Intent which can be passed to Context.startService()
     */
    static Intent createLoadIntent(Context context, String pathName) {
        // The action and extra names here must match the strings compared in onHandleIntent.
        // Extras use the prefix without "Radio252450.", unlike actions.
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.action.LOAD", null, context
                                                              , Radio252450_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", pathName);
        // accept a saved playlist of any age
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Gets the currently set playlist, if any.
     * <p/>
     *
     * @return the currently set playlist. null if no playlist currently set
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets current playlist
     * <p/>
     *
     * @param playlist to set as current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets whether current Playlist status is LOADING or EXPANDING
     * <p/>
     *
     * @param context context to pass to readStatus
     * @return true if the status read from shared preferences is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // This reads the persisted status rather than the field, so it works from any thread. A
        // status written before the service stopped is still returned after it is destroyed.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether current Playlist status is SAVING or EXPANDING
     * <p/>
     *
     * @param context context to pass to readStatus
     * @return true if the status read from shared preferences is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether current Playlist status is EXPANDING
     * <p/>
     *
     * @param context context to pass to readStatus
     * @return true if the status read from shared preferences is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads current playlist status from shared prefs
     * <p/>
     *
     * @param context context to pass to getPreferences
     * @return UNKNOWN if value not there or valid value from PlaylistStatus otherwise
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant. Only the names of real constants must ever be written under "STATUS".
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return the prefix used for this service's action names
     */
    public static String getActionPrefix() {
        // Action names are this prefix plus "action.LOAD", "action.EXPAND" and so on. Extra names
        // do not start with it.
        return "com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.";
    }

    /**
     * Sets up the broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any running loader or expander before the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not marked cancelled. Only loads are interrupted
        // here.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles a supported intent passed to the Intent Service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one queued intent at a time. A null
        // intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
                // If the extra is absent the default is one day (86,400,000 ms). createLoadIntent
                // always sends 0, which accepts any age.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                              1000 * 60 * 60 * 24 // 1 day
                                                              );
                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // check if we were interrupted, if so, don't use this playlist
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                         || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Status now says why there is no playlist: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING when the loader was cancelled or failed
                        // without throwing.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean save;
                Playlist currentPlaylist = getCurrentPlaylist();
                Playlist newPlaylist = null;
                String playlistTitle = null;
                if (currentPlaylist != null) {
                    // The id is kept in its own variable for the error broadcasts after the block
                    // below.
                    playlistTitle = currentPlaylist.id;
                }
                if (currentPlaylist != null) {
                    // Each id extra defaults to 0, which is not a valid resource id.
                    // getStringArray then throws Resources.NotFoundException, so all four ids must
                    // be supplied.
                    final int filesId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so save can be true. savePlaylist then
                    // rejects the null name and reports ERROR_SAVING.
                    save = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // check if we were interrupted, if so, don't use this playlist
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id
                                                                    , currentPlaylist.title);
                            if (playlistExpander != null) {
                                String[] filesArr = res.getStringArray(filesId);
                                String[] titlesArr = res.getStringArray(titlesId);
                                String[] descriptionsArr = res.getStringArray(descriptionsId);
                                String[] trackTypesArr = res.getStringArray(typesId);
                                // Playback state from the current playlist is copied into the
                                // expander before expand runs.
                                playlistExpander.repeatMode = currentPlaylist.repeatMode;
                                newPlaylist = this.playlistExpander.expand(filesArr, titlesArr
                                                                            , descriptionsArr
                                                                            , trackTypesArr)
                                                                  .build();
                            }
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // check if we were interrupted, if so, don't use this playlist
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistTitle);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is given the expanded playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        // This broadcast also replaces the static current playlist with
                        // newPlaylist. The save below therefore happens after receivers have been
                        // told.
                        broadcastPlaylistExpanded(newPlaylist);
                    }
                    if (save) {
                        savePlaylist(newPlaylist, intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME"));
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistTitle);
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Whatever playlist is current is saved. A null playlist or a null or empty
                // filename ends as ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called when the IntentService is started. A cancel request stops any running work at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents wait in a queue for onHandleIntent, so a cancel must be acted on here, on
            // the main thread, to reach work already running.
            if ("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is volatile because it is set here and read on the worker thread.
                // Nothing in this class clears it, so it stays true for the rest of this service
                // instance.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues every intent, including CANCEL. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load playlist from file
     * <p/>
     *
     * @param filename name of file to load playlist from
     * @param maxAgeMillis maximum age of the saved playlist; 0 or less accepts any age
     * @return the loaded playlist, or null if it was stale, missing or could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before load, so the time spent reading the file is not counted
                // as age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // only use the file if loading was neither cancelled nor failed
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long playlistAgeMillis = now - playlistStore.timestamp;
                    // A non-positive maxAgeMillis accepts any age. Otherwise a future timestamp,
                    // which gives a negative age, also counts as stale. Example: with a limit of
                    // 86,400,000 and a file saved 25 hours ago, the age is 90,000,000, so the
                    // status is STALE and null is returned.
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0
                                             || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Saves a new playlist to file
     * <p/>
     *
     * @param playlist to save
     * @param filename name of file to save playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and goes straight to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error status and broadcast below, which every other
                    // path reaches.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets internal status value and also saves it so can be retrieved from the UI thread
     * <p/>
     *
     * @param newStatus to set
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field serves this instance. The persisted copy is what the static is... checks and
        // readStatus see.
        status = newStatus;
        writeStatus("STATUS", status);
    }

    /**
     * Writes the status to a shared preferences file
     *
     * @param key to use in preferences
     * @param value to store in preferences
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously. That is acceptable because setStatus is called only
                // from the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a "Playlist Loaded" message with category DEFAULT and action
     * com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.broadcast.PLAYLIST_LOADED,
     * and sets the loaded playlist as current.
     * <p/>
     * Includes the following extras:
     * com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME - name of file the playlist was loaded from
     * com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID - ID of the loaded playlist
     * <p/>
     *
     * @param playlist the loaded playlist
     * @param filename filename of playlist loaded into the playlistManager
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static current playlist is replaced before receivers hear about it, so
        // getCurrentPlaylist already returns it when they react.
        currentPlaylist = playlist;
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a "Playlist not Loaded" message with category DEFAULT and action
     * com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
     * <p/>
     * Includes the following extras:
     * com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS - current status
     * com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME - name of file to load playlist from
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a "Playlist Saved" message with category DEFAULT and action
     * com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.broadcast.PLAYLIST_SAVED
     * <p/>
     * Includes the following extras:
     * com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME - name of file that playlist was saved to
     * <p/>
     *
     * @param filename filename the playlist was saved to
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a "Playlist Expanded" message with category DEFAULT and action
     * com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.broadcast.PLAYLIST_EXPANDED,
     * and sets the expanded playlist as current.
     * <p/>
     * Includes the following extras:
     * com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID - ID of playlist that has been expanded
     * <p/>
     *
     * @param playlist the expanded playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error message with category DEFAULT and action
     * com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.broadcast.ERROR,
     * including the current status.
     * <p/>
     *
     * @param playlistTitle filename of playlist or null
     * @param playlistId ID of playlist or null
     */
    private void broadcastError(String playlistTitle, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the failure kind apart by STATUS. FILENAME and PLAYLIST_ID are added only
        // when non-null.
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
        if (playlistTitle != null) {
            intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", playlistTitle);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
