package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio252423_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is this prefix plus a suffix; senders and receivers must
     * build the same full string or the intent is ignored.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev542436.app514676.Radio252423.PlaylistManager.";

    //
    // Static fields, used for communication between this thread and other threads in the process.
    //
    private static Playlist loadedPlaylist;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Sets the playlist so that its accessible to services, activities etc. within this process.
     */
    static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
        // Lets other code install a playlist that a later EXPAND or SAVE request will work on.
        loadedPlaylist = newLoadedPlaylist;
    }


    /**
     * Returns a reference to the loaded playlist so that it is accessible to services, activities
     * etc. within this process.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    //
    // Fields used by this thread
    //
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;

    // A LocalBroadcastManager instance
    private LocalBroadcastManager broadcaster;

    //
    // Methods used by this class and also accessible to other classes within this process.
    // These methods used static functions to read/write shared members.
    //

    // Builds an intent to load a new playlist
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to one day.
        Intent loadIntent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio252423_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return loadIntent;
    }


    /**
     * Reads the current playlist load, save or expand status.
     *
     * @param context Android context.
     * @return The current status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

        // This must be the same preferences file that saveStatus writes. The stored value stays on
        // disk after the service stops, so readers see the last status written.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252423.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String statusAsString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a current constant
            // name, so renaming PlaylistStatus constants breaks values stored earlier.
            returnValue = PlaylistStatus.valueOf(statusAsString);
        }

        return returnValue;
    }


    /**
     * Indicates whether the expander is currently running.
     *
     * @param context Android context.
     * @return True if the expander is currently expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * Indicates whether the loader is currently loading, or the expander is expanding the playlist.
     *
     * @param context Android context.
     * @return True if either the loader is loading or the expander is expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    /**
     * Indicates whether the loader is currently saving, or the expander is expanding the playlist.
     *
     * @param context Android context.
     * @return True if either the saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    //--------------------------------------------------------------------

    public Radio252423_PlaylistManager() {
        // Names the single worker thread. IntentService runs LOAD, EXPAND and SAVE one at a time,
        // in the order received.
        super("Radio252423_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a handle to the LocalBroadcastManager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any load or expand threads if this service is destroyed, but not a running save.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This runs on the worker thread. CANCEL has already taken effect in onStartCommand on the
        // main thread by the time it arrives here.
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // Set the status to loading
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
                // Used only when the extra is absent. createLoadIntent always passes 0, which
                // disables the age check.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if ((fileName == null) || ("".equals(fileName))) {
                    // We weren't given the name of the file to load. Set the status to indicate an error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);

                } else {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation is tested before the null result, so a cancelled load is
                    // reported as CANCELLED_LOADING rather than as a failed load. The cancelled
                    // flag is only ever set, never cleared, for the life of this service instance.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        // The loading is cancelled, set status and broadcast error
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);

                    } else if (playlist == null) {
                        // Couldn't load the playlist, send a broadcast

                        Intent failintent = new Intent();
                        failintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        failintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the specific reason that loadPlaylist set, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        failintent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
                        failintent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(failintent);

                    } else {
                        // Load succeeded

                        // Broadcast success
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so receivers that call getLoadedPlaylist
                            // get this playlist.
                            loadedPlaylist = playlist;        // Also set loadedPlaylist to our local copy
                            resultIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
                            resultIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                    }
                }

            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                // Set the status so other threads will know
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever playlist is currently held, so a successful LOAD or a
                // setLoadedPlaylist call must come first.
                Playlist origPlaylist = getLoadedPlaylist();

                if (origPlaylist == null) {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    Playlist expandedPlaylist = null;
                    boolean save = false;

                    String origId = origPlaylist.id;

                    // Callers must supply all four array ids. The default 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String savePlaylistFileName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    save = (!("".equals(savePlaylistFileName)) && intent.getBooleanExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;

                    } else {
                        Resources res = this.getResources();

                        if (res != null) {
                            // Expand the playlist
                            expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Reads the volatile field once, so the calls below all use the
                                // same expander even if the field is reassigned.
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.link = origPlaylist.link;
                                expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A null expander counts as not cancelled. The outcome then depends only on
                    // whether expandedPlaylist was built.
                    if ((expander == null) || !expander.isCancelled()) {
                        // Expansion succeeded

                        if (expandedPlaylist != null) {
                            // Set the status
                            setStatus(PlaylistStatus.EXPANDED);

                            // Hand the expanded playlist to AudioService
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Broadcast success
                            if (expandedPlaylist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending, so receivers that call
                                // getLoadedPlaylist get the expanded playlist.
                                loadedPlaylist = expandedPlaylist;        // Also set loadedPlaylist to our local copy
                                resultIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcaster.sendBroadcast(resultIntent);
                            }

                            // Save, if requested
                            if (save) {
                                // The save runs on this same worker thread after the EXPANDED
                                // broadcast. The status then moves on to SAVING and then to SAVED
                                // or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, savePlaylistFileName);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, origId);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origId);
                    }
                }

            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // Set the status so other threads will know
                setStatus(PlaylistStatus.SAVING);

                // After an EXPAND, this is the expanded playlist. If nothing is held, savePlaylist
                // reports ERROR_SAVING.
                Playlist unexpandedPlaylist = getLoadedPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");

                savePlaylist(unexpandedPlaylist, filename);

            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Executed by the onStartCommand method, so it can pre-empt the other threads. There
                // is (intentionally) no code here
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as a request arrives, ahead of the queue.
        // That is why a CANCEL can reach a job that is already running.
        if (intent != null) {
            // Check whether this is a cancellation request. We deliberately do this by preempting
            // the other threads, so we can cancel them
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Marked unconditionally here, whereas onDestroy spares a running save.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the actual service
                this.stopSelf();
            }
        }

        // The super call is what queues the intent for onHandleIntent. Without it, every LOAD,
        // EXPAND and SAVE request would be dropped.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the status field, so callers must call setStatus before this. The file name and id
     * extras are left out when they are null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            resultIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            resultIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(resultIntent);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(resultIntent);
    }


    //-----------------------------------------------------------------------------------
    // Private methods called by onHandleIntent
    //-----------------------------------------------------------------------------------

    private void setStatus(PlaylistStatus newStatus) {
        // The field serves this instance (onDestroy and broadcasts); the preferences serve other
        // components.
        status = newStatus;
        // Save the status in shared preferences, so other objects will be able to interrogate
        // the current status
        saveStatus("STATUS", newStatus);
    }

    private void savePlaylist(Playlist expandedPlaylist, String filename) {
        if ((expandedPlaylist == null) || (filename == null) || ("".equals(filename))) {
            // Bad parameters, set status and broadcast error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            // Set status
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so onDestroy and CANCEL act on this newest loader.
            loader = new Playlist.PlaylistLoader(expandedPlaylist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist returnValue = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not add to its
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // If the load was cancelled or failed without an exception, the result is null and
                // the status is left at LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // The playlist has been loaded
                    long fileAge = now - loader.timestamp;

                    // Check the file isn't too old to use
                    if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
                        // Set the status and exit
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // Parse the playlist
                        returnValue = loader.getPlaylist(this);
                        // Set the status
                        setStatus(PlaylistStatus.FRESH);
                        // Put the newly loaded and parsed playlist into AudioService so other threads can access it
                        AudioService.onPlaylistLoaded(returnValue);
                    }
                }

            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return returnValue;
    }


    //
    // Write the shared preferences, so that other components can read the status.
    //
    private void saveStatus(String key, PlaylistStatus status) {
        // This must be the same file name that readStatus opens.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252423.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }
}
