/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist and checks
 * its age, EXPAND builds a larger playlist from four string-array resources on top of the current
 * one, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from any context. Results go out as local broadcasts, and a
 * loaded or expanded playlist is kept in a static field that getCurrentPlaylist and
 * setCurrentPlaylist share. CANCEL is acted on in onStartCommand, ahead of the intent queue.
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

/** Background loading/expanding/saving of a playlist. */
public class Radio252381_PlaylistManager extends IntentService {
    /**
     * Created in onCreate; every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus. sendError reads it, so callers set the status
     * before sending an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Replaced by each load and by each save, so a cancel reaches whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** The playlist object after a successful load or playlist expansion. */
    private static Playlist currentPlaylist;
    
    /**
     * Set by a CANCEL intent on the main thread and read by onHandleIntent on the worker thread.
     * It is never reset, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    
    public Radio252381_PlaylistManager() {
        super("Radio252381_PlaylistManager");
    }

    /** The prefix of this service's action and broadcast names. */
    public static String getPrefix() {
        return "com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a pending or running load unless a save is in progress.

        if (status != PlaylistStatus.SAVING) {
            // While the status is SAVING, the loader is the one savePlaylist created, so it is
            // left running to finish the write. A pending or running expander is cancelled in
            // every case.
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect on a load or expansion already running in onHandleIntent. The CANCEL
            // intent is still passed on to the queue and reaches onHandleIntent later, where it
            // does nothing.
            if ("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The super call queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age is 86400000 ms (24 × 60 × 60 × 1000, one
                // day). createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

                // A null or empty filename fails at once with ERROR_LOADING, and the broadcast
                // then carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result. A playlist that finished loading
                    // just as a cancel arrived is still reported as CANCELLED_LOADING and does not
                    // become currentPlaylist.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                    else if (playlist == null) {
                        // A null playlist covers STALE, NOT_FOUND, ERROR_LOADING and a loader that
                        // failed without an exception. The broadcast carries whatever status
                        // loadPlaylist left, which in the last case is still LOADING.
                        final Intent newIntent = new Intent();
                        newIntent.setAction("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
                        newIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                    else if (playlist != null) {
                        final Intent newIntent = new Intent();
                        newIntent.setAction("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        newIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
                        newIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
            }
            else if ("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
                // SAVE always writes the static currentPlaylist, not a playlist taken from the
                // intent. With none loaded, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on whatever the last load or expansion put in currentPlaylist.
                final Playlist basePlaylist = currentPlaylist;

                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
                else {
                    final String playlistId = basePlaylist.id;

                    final int filesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
                    // Saving after expanding needs the flag and a non-empty filename. A null
                    // filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    final Playlist expandedPlaylist;

                    // A cancel that arrived before expansion starts skips it entirely and returns
                    // with CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, basePlaylist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if (basePlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The expander is stored in the field before it runs, so
                            // onStartCommand and onDestroy can cancel it part way through.
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

                            if (playlistExpander != null) {
                                // Reads the four arrays named by the intent's resource ids, so
                                // callers must pass all four; each id defaults to 0 when missing.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carry the base playlist's properties over to the expanded playlist.
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.imageUrl = basePlaylist.imageUrl;
                                playlistExpander.link = basePlaylist.link;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }

                    // As with loading, cancellation is checked first, so an expansion cancelled
                    // part way is reported as cancelled even if expandedPlaylist is not null.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist before currentPlaylist is replaced
                        // by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent newIntent = new Intent();
                            newIntent.setAction("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist takes the expanded playlist only after AudioService
                            // has received it, and before the broadcast is sent.
                            currentPlaylist = expandedPlaylist;
                            newIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }

                        if (saveAfterExpanding) {
                            // The save runs on this same worker thread, moving the status from
                            // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Reached when getResources returned null or build gave no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                }
            }
            else if ("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /** The currently active playlist object. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Return true if the service is expanding. */
    static boolean isExpanding(final ContextWrapper context) {
        // The status comes from preferences rather than the service field, so this returns the
        // last status any instance stored, even after the service has stopped.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /** Return true if the service is loading a playlist or expanding. */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts both here and in isSaving, so during an expansion isLoading and
        // isSaving both return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Return true if the service is saving a playlist or expanding. */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent result = new Intent("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.action.LOAD", null, context, Radio252381_PlaylistManager.class);

        result.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
        // The intent names the service class explicitly. An age of 0 makes loadPlaylist accept a
        // file of any age.
        result.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return result;
    }
    
    static PlaylistStatus readStatus(final ContextWrapper context) {
        final PlaylistStatus result;
        final String statusName = PlaylistStatus.UNKNOWN.name();

        PlaylistStatus storedStatus;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager", Context.MODE_PRIVATE);
        
        // With no stored value the result is UNKNOWN. A stored name must match a PlaylistStatus
        // constant, or valueOf throws IllegalArgumentException.
        if (prefs != null && prefs.contains("STATUS")) {
            storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", statusName));
        }
        else {
            storedStatus = PlaylistStatus.UNKNOWN;
        }
        
        result = storedStatus;
        
        return result;
    }

    /** Change the current status. */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field serves sendError in this instance, and the preference under the same STATUS
        // key serves readStatus.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /** Load the playlist from its file, unless it is older than the given age. */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result;

        result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so a slow load does not add to the measured
                // age.
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;

                    // Worked example: now 10000, timestamp 4000 and max 5000 give an age of 6000,
                    // which is over 5000, so STALE. A timestamp later than now gives a negative
                    // age and is also STALE. A max of 0 or less accepts any age.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only a fresh playlist is returned and passed to AudioService; every
                        // other outcome returns null.
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (final FileNotFoundException error) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException error) {
                error.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /** Save a playlist. Could be an expanded or unchanged playlist. */
    private void savePlaylist(final Playlist saveThis, final String filename) {
        // A null playlist, or a null or empty filename, fails without creating a loader.
        if (saveThis == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist replaces the field, so a CANCEL during the save
            // sets this loader's state to CANCELLED.
            playlistLoader = new Playlist.PlaylistLoader(saveThis);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls readStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);

                    sendPlaylistSaved(filename);
                }
                catch (final IOException exception) {
                    exception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
    }

    /** Broadcast a message that a playlist has been saved. */
    private void sendPlaylistSaved(final String filename) {
        final Intent newIntent = new Intent();
        newIntent.setAction("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.broadcast.PLAYLIST_SAVED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(newIntent);
    }

    /** Broadcast a message that an error occured loading, expanding or saving a playlist. */
    private void sendError(final String filename, final String playlistId) {
        final Intent newIntent = new Intent();
        newIntent.setAction("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is always present and comes from the field, so it reflects the last
        // setStatus call.
        newIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());

        // Filename and playlist id are added only when not null, so receivers must allow for
        // either extra to be missing.
        if (filename != null) {
            newIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            newIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(newIntent);
    }

    /** Save the playlist manager's status in a preference. */
    private void saveStatus(final String name, final PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(name, newStatus.name());
                // commit writes synchronously, so the new status is on disk before this method
                // returns and before any broadcast that follows.
                prefsEditor.commit();
            }
        }
    }

    /** Change the currently active playlist.
     * @param newPlaylist Another playlist object. Can be null. */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
        // Writes the same static field that LOAD and EXPAND replace. A null here makes a later
        // EXPAND fail with ERROR_EXPANDING and a later SAVE fail with ERROR_SAVING.
        currentPlaylist = newPlaylist;
    }
}
