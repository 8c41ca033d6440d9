/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by each intent's action, and reports results through local broadcasts. Each step records
 * a PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * poll it through readStatus and the is... helpers. A successful load or expand stores the
 * playlist in the static currentPlaylist, which later EXPAND and SAVE requests read, so a load or
 * setCurrentPlaylist must come first. Cancel requests reach the loader and expander fields from
 * onStartCommand, because the worker thread may be busy.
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

public class Radio252382_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.action.EXPAND";

    private static final String STATUS = "STATUS";

    public static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Static, so every instance of the service in the process shares it and it outlives one run;
     * each successful load or expand broadcast replaces it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Assigned by loadPlaylist and savePlaylist; volatile because onStartCommand and onDestroy
     * read it on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and not cleared in this class, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;

    public Radio252382_PlaylistManager() {
        super("Radio252382_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request stops a running load or expand right away, before it reaches onHandleIntent.
        if(intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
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

        // A cancel intent is still queued by super, but onHandleIntent has no branch for
        // ACTION_CANCEL, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish: the loader is marked cancelled only when status is
        // not SAVING, while a pending or running expander is cancelled in every case.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                if(loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work so isLoadingOrExpanding reports true to other
                // components during the load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms, one day, when the extra is absent; createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a result: even a loaded playlist is dropped with
                    // CANCELLED_LOADING if any cancel flag was raised meanwhile.
                    if(cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The broadcast carries whatever status loadPlaylist left: STALE,
                        // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
                        // failure without throwing.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the
                // playlist mid-expand; null means nothing has been loaded or set yet.
                final Playlist playlist = currentPlaylist;
                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this check and is
                    // then rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                                                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist result = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if(resources != null) {
                            // Stored in the field, not a local, so a cancel from onStartCommand or
                            // onDestroy can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if(expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata not taken by the expander's constructor is copied from
                                // the current playlist so the expanded result keeps it.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.category = playlist.category;

                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result so a cancel during expand reports
                    // CANCELLED_EXPANDING even if expand returned a playlist.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(result != null) {
                        // Order: status becomes EXPANDED, AudioService gets the result, the
                        // broadcast makes it currentPlaylist, and only then is the expanded result
                        // saved.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);

                        broadcastPlaylistExpanded(result);
                        if(saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if(ACTION_SAVE.equals(action)) {
                // SAVING also stops onDestroy from cancelling the loader that savePlaylist
                // creates.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // Kept in the field rather than a local so a cancel in onStartCommand can mark it while
        // load blocks.
        loader = new Playlist.PlaylistLoader();

        if(loader != null) {
            try {
                // Taken before load so the time spent reading the file does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // A maximum age of zero or less accepts a playlist of any age.
                    final long playlistAge = now - loader.timestamp;
                    // Example: now 1,000,000 and timestamp 940,000 give age 60,000, fresh under a
                    // one-day limit; a timestamp of 1,100,000 gives age -100,000, which counts as
                    // STALE.
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is returned and passed to AudioService; stale,
                        // cancelled or failed loads leave result null.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught first because it is a subclass of IOException;
                // in the other order this branch would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error
        // broadcast and nothing written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the playlist for writing; while status is SAVING onDestroy leaves
            // it alone so the write can complete.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist
            // already see the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one, so a later SAVE writes the expanded
            // form.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell error kinds apart by this status name; filename and playlist id are added
        // only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        // Same preferences file as readStatus; MODE_PRIVATE keeps it to this app.
        final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev542436.app514676.Radio252382.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus right after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN until a status has been stored; otherwise parses the stored enum name, so
     * renaming a PlaylistStatus constant makes an older stored value throw in valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252382.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, so the playlist is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Radio252382_PlaylistManager.ACTION_LOAD, null,
                                            context,
                                            Radio252382_PlaylistManager.class);
        intent.putExtra(Radio252382_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio252382_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the start of the action and broadcast names and the preferences file name plus a
     * dot; the extra keys use a different prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.";
    }
}
