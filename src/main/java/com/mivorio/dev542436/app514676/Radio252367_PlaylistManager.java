/*
 * Runs playlist work on the IntentService worker thread. A load reads a saved playlist and checks
 * its age, an expand rebuilds the current playlist from four string-array resources, and a save
 * writes a playlist to a file. onHandleIntent dispatches on the intent action and records each
 * stage through setStatus, which sets a volatile field and also persists the status in shared
 * preferences. Results go out as local broadcasts. The static loadedPlaylist links the steps:
 * loads and expansions store it, and expands and saves read it. Cancel intents are handled in
 * onStartCommand on the main thread, which sets flags that the worker checks after each long step.
 */
package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252367_PlaylistManager extends IntentService
{
    // action prefix
    protected static final String ACTION_PREFIX = "com.mivorio.dev542436.app514676.Radio252367.PlaylistManager.";

    // Intent actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Intent broadcasts
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // ------------------------------------
    // Extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Age limit for a loaded playlist in milliseconds; loadPlaylist applies it only when it is
     * above zero.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // ------------------------------------
    // Extras - files
    protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries a PlaylistStatus name in error and not-loaded broadcasts, so receivers can tell
     * which stage ended the request.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";

    // ------------------------------------
    // Saved Preferences
    protected static final String PREFERENCES_FILENAME = "com.mivorio.dev542436.app514676.Radio252367.PlaylistManager";
    /**
     * Key under which setStatus stores the status as an enum name; getStatus turns it back with
     * valueOf, so only PlaylistStatus constant names are written here.
     */
    protected static final String PREFERENCE_STATUS = "STATUS";

    // ------------------------------------
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile like the loader and expander references; nothing shown clears it, so
     * once set it affects every later request this instance handles.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager localBroadcaster;

    /**
     * Static, so it is shared by every instance of the service in the process; it is set after a
     * successful load or expansion and by setLoadedPlaylist, and it is the source for expand and
     * save requests.
     */
    private static Playlist loadedPlaylist;

    // status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio252367_PlaylistManager()
    {
        super("Radio252367_PlaylistManager");
    }

    /**
     * Builds a load request for the named file with a max age of 0, which turns the age check off,
     * so loadPlaylist accepts a saved playlist however old it is.
     */
    static Intent createLoadIntent(Context packageContext, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Radio252367_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null when the loader was cancelled or failed, or when the file is stale, missing or
     * unreadable. Cancel and failure leave the status untouched; the other cases set it before
     * returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before load runs, so the time spent reading the file does not
                // count toward the age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // check if we've cancelled
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    // The status stays LOADING, as onHandleIntent set it; a cancelled loader is
                    // then caught by the caller's cancel check.
                    return playlist;
                }

                // Example: with maxAgeMilliSecs 86400000 and a loader timestamp 90000000 ms before
                // now, age is 90000000, which exceeds the limit, so the status becomes STALE and
                // null is returned before getPlaylist is called.
                long age = now - playlistLoader.timestamp;

                // A negative age, meaning a timestamp later than now, also counts as stale.
                if ((maxAgeMilliSecs > 0) && ((age < 0)
                        || (age > maxAgeMilliSecs)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistLoader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService gets the playlist here, before onHandleIntent stores it in
                // loadedPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component without a running service; if no
     * status has been stored yet, it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper c)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = c.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if ((preferences != null) && preferences.contains(PREFERENCE_STATUS))
        {
            String statusString = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that the next expand or save request will use.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Invalid arguments skip SAVING and go straight to ERROR_SAVING with an error broadcast; the
     * filename in that broadcast may be null.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // The loader is kept in the shared field so onDestroy and onStartCommand can reach it;
            // onDestroy leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);


                    // save runs synchronously, so reaching this point means the write finished
                    // without an IOException.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                }
                catch (IOException e)
                {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Each status change is written through to preferences, so the static isXxx queries always see
     * the latest stage of this worker.
     */
    private void setStatus(PlaylistStatus s)
    {
        status = s;
        saveStatus(PREFERENCE_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent i = new Intent();

        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Radio252367_PlaylistManager.EXTRA_FILENAME, filename);

        localBroadcaster.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after this one
                // already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();

        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is included so a single error broadcast can report failed, cancelled or
        // invalid requests for load, expand and save alike.
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcaster.sendBroadcast(i);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These helpers, like getStatus, read the persisted status rather than the instance field, so
     * callers need only a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // IntentService calls onCreate before any intent is handled, so every broadcast helper can
        // rely on localBroadcaster being set.
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // only interrupt the loader if it is not saving
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before any validation, so isLoadingOrExpanding reports true
                // for the whole request, including requests that then fail.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The default of 86400000 ms (24 hours) applies only when the extra is missing;
                // createLoadIntent always supplies 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // check to see if we're cancelled
                if (cancelled
                        || ((playlistLoader != null) && playlistLoader.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled()))
                {
                    // Cancellation wins over any result: a playlist that loaded fully is dropped
                    // if a cancel arrived in the meantime.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                if (playlist == null)
                {
                    // The status sent here is the one loadPlaylist left behind, for example STALE,
                    // NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed without an
                    // exception.
                    Intent i = new Intent();

                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);

                    localBroadcaster.sendBroadcast(i);

                    return;
                }

                if (playlist != null)
                {
                    Intent i = new Intent();

                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast, so a receiver that calls getLoadedPlaylist sees
                    // the new playlist.
                    loadedPlaylist = playlist;

                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    localBroadcaster.sendBroadcast(i);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works from whatever playlist the last load, expansion or
                // setLoadedPlaylist left in the static field.
                Playlist source = loadedPlaylist;

                if (source == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
                else
                {
                    final String playlistId = source.id;

                    // All four resource IDs come from the intent, with 0 as the default when an
                    // extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a filename of "" gives false whatever the flag says; a null
                    // filename with the flag set gives true, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpansion = !("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // check for being cancelled before we even start
                    if (cancelled)
                    {
                        // A cancel that arrived before expansion began ends the request with no
                        // resource reads at all.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // The expanded playlist keeps the source's ID and title, and the next
                            // lines copy its repeat and shuffle modes too.
                            playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);

                            if (playlistExpander != null)
                            {
                                final String filenames[] = resources.getStringArray(filesResId);
                                final String titles[] = resources.getStringArray(titlesResId);
                                final String descriptions[] = resources.getStringArray(descriptionsResId);
                                final String trackTypes[] = resources.getStringArray(trackTypesResId);

                                // seed playlist parameters
                                playlistExpander.repeatMode = source.repeatMode;
                                playlistExpander.shuffleMode = source.shuffleMode;

                                // expand takes the four parallel arrays, and build produces the
                                // playlist that replaces the source.
                                playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // check for being cancelled during the expansion
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        // onStartCommand may cancel the expander from the main thread while expand
                        // runs, so the result is dropped if that happened.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);

                        return;
                    }

                    if (playlist != null)
                    {
                        // The status set here is overwritten by savePlaylist when a save follows.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            Intent i = new Intent();

                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the source, so a later save or expand
                            // uses it.
                            loadedPlaylist = playlist;

                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            localBroadcaster.sendBroadcast(i);
                        }

                        if (saveAfterExpansion)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        // Reached when getResources returned null or the expander produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again on valid input, or ERROR_SAVING when the playlist
                // or filename is missing.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }

            // stopSelf leads to onDestroy, which cancels a loader or expander that is still
            // pending or running.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
