/*
 * Runs playlist requests one at a time on the IntentService worker thread: it loads a playlist
 * from a file, expands the current playlist from string-array resources, or saves it, and reports
 * each outcome as a local broadcast. Each step is recorded as a PlaylistStatus, both in the
 * volatile field and in private SharedPreferences, so the static helpers such as readStatus and
 * isLoading can check progress from any context. The last loaded or expanded playlist is kept in a
 * static field shared with callers, and EXPAND and SAVE work on it, so it must be set by a LOAD or
 * by setCurrentPlaylist first. A CANCEL is acted on in onStartCommand on the main thread. It sets
 * a flag and cancels the active loader or expander, and onHandleIntent checks these after each
 * blocking step.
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
public class Radio252368_PlaylistManager extends IntentService
{

    /**
     * The prefix minus its trailing dot, e.g.
     * "com.mivorio.dev542436.app514676.Radio252368.PlaylistManager". This depends on getPrefix()
     * ending in exactly one separator character.
     */
    private static final String PREFS_NAME = Radio252368_PlaylistManager.getPrefix().substring(0, Radio252368_PlaylistManager.getPrefix().length() - 1);
    private static final String PREF_STATUS = "STATUS";
    /**
     * Extra keys use this prefix, which lacks the "Radio252368." segment found in getPrefix(), so
     * senders must build extra keys from this constant and not from getPrefix().
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.extra.";

    /**
     * Static, so it is shared by every instance of this service and by callers in the same
     * process; it is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader the worker is using, for loading or for saving, so that
     * onStartCommand and onDestroy on the main thread can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL and not cleared anywhere in this class, so any later LOAD or EXPAND handled
     * by the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Radio252368_PlaylistManager()
    {
        super("Radio252368_PlaylistManager");
    }

    public static String getPrefix()
    {
        return "com.mivorio.dev542436.app514676.Radio252368.PlaylistManager.";
    }

    /**
     * A maximum age of 0 turns off the age check in loadPlaylist, while a LOAD intent without this
     * extra falls back to one day in onHandleIntent.
     */
    static Intent loadIntent(Context ctxt, String fileName)
    {
        final Intent request = new Intent(getPrefix() + "action.LOAD", null, ctxt, Radio252368_PlaylistManager.class);
        request.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        request.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0l); // Never too old
        return request;
    }

    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    /**
     * Returns null when the load is cancelled or fails, when it is stale, when the file is
     * missing, or on an I/O error. A cancel or failure sets no status, so it stays LOADING and
     * onHandleIntent tells the cases apart.
     */
    private Playlist loadPlaylist(String sFileName, long maxAgeMilliSecs)
    {
        Playlist result = null;
        try
        {
            final long now = System.currentTimeMillis();
            loader = new Playlist.PlaylistLoader();
            if (loader == null)
            {
                return null;
            }
            // The loader is stored in the field before this blocking call, so a CANCEL that
            // arrives mid-load can reach it.
            loader.load(this, sFileName);
            if (loader.isCancelled() || loader.hasFailed())
            {
                // cancelled
                return null;
            }
            final long age = now - loader.timestamp;
            // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the age is
            // 90000000 > 86400000, giving STALE. A timestamp in the future gives a negative age,
            // which is also treated as stale.
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(result);
        }
        catch (FileNotFoundException ex)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
        return result;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast.
     * Otherwise status is SAVING while the file is written, which stops onDestroy from cancelling
     * the loader.
     */
    private void savePlaylist(Playlist p, String sFileName)
    {
        if (p == null || sFileName == null || "".equals(sFileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(sFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from a load, so a CANCEL during the save marks this save loader
        // cancelled.
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null)
        {
            return;
        }
        try
        {
            loader.save(this, sFileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(sFileName);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(sFileName, null);
        }
    }

    /**
     * Reads the status stored by the service, so a caller holding any ContextWrapper can check it.
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored string names
     * no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxt)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
        {
            return result;
        }
        if (prefs.contains(PREF_STATUS))
        {
            final String sStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(sStatus);
        }
        return result;
    }

    /**
     * Updates memory and preferences together. A status stays stored until the next call, so the
     * helpers below report the last recorded step even after the service has stopped.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        storeStatus(PREF_STATUS, value);
    }

    private void storeStatus(String name, PlaylistStatus value)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
        {
            return;
        }
        final SharedPreferences.Editor prefEditor = prefs.edit();
        if (prefEditor == null)
        {
            return;
        }
        prefEditor.putString(name, value.name());
        // commit writes synchronously on the worker thread, so readStatus sees the value once this
        // returns.
        prefEditor.commit();
    }

    private void broadcastSaved(String sFileName)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", sFileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctxt)
    {
        final PlaylistStatus status = readStatus(ctxt);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper ctxt)
    {
        final PlaylistStatus status = readStatus(ctxt);
        // EXPANDING counts as loading here, so isLoading is also true during an expand.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxt)
    {
        final PlaylistStatus status = readStatus(ctxt);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcast helpers depend on this; it is set before any onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Don't cancel the loader while it is saving.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancelling
                }
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {

            final String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action))
            {
                // Set before the file name is checked, so isLoading is true at once.
                setStatus(PlaylistStatus.LOADING);
                final String sFileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L); // one day
                if (sFileName == null || "".equals(sFileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sFileName, null);
                    return;
                }
                // Load playlist
                Playlist result = loadPlaylist(sFileName, maxAgeMilliSecs);
                // Checked after the load returns because loadPlaylist returns null on a cancel
                // without setting a status. The expander may be left over from an earlier EXPAND
                // on this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(sFileName, null);
                    return;
                }
                // Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
                // failed without being cancelled.
                if (result == null)
                {
                    // Error / Stale / Not found
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                    broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", sFileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                if (result != null)
                {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so receivers that call getCurrentPlaylist get the
                    // new playlist.
                    setCurrentPlaylist(result);
                    broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", sFileName);
                    broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", result.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            else if ((getPrefix() + "action.EXPAND").equals(action))
            {
                // Missing resource-id extras default to 0.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist p = getCurrentPlaylist();
                String sPlaylistId = null;
                Playlist result = null;
                if (p == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                else
                {
                    sPlaylistId = p.id;
                    final int resIdFiles = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    final int resIdTitles = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    final int resIdDescriptions = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    final int resIdTrackTypes = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    final String sFileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null FILENAME passes this check because "".equals(null) is false. If
                    // SAVE_AFTER_EXPANDING is set, savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(sFileName))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled)
                    {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    else if (p != null)
                    {

                        final Resources res = getResources();
                        if (res != null)
                        {
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expander != null)
                            {
                                // Each id must name a string-array resource, because
                                // getStringArray throws Resources.NotFoundException otherwise and
                                // nothing here catches it.
                                final String[] sFiles = res.getStringArray(resIdFiles);
                                final String[] sTitles = res.getStringArray(resIdTitles);
                                final String[] sDescriptions = res.getStringArray(resIdDescriptions);
                                final String[] sTrackTypes = res.getStringArray(resIdTrackTypes);

                                // Copies the source playlist's metadata onto the expander so the
                                // built result keeps it.
                                expander.artist = p.artist;
                                expander.album = p.album;
                                expander.imageUrl = p.imageUrl;
                                expander.genre = p.genre;

                                result = expander.expand(sFiles, sTitles, sDescriptions, sTrackTypes).build();
                            }
                        }
                    }
                    // expand can return early after a cancel from onStartCommand or onDestroy.
                    if (expander != null && expander.isCancelled())
                    {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    if (result == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sPlaylistId);
                        return;
                    }
                    if (result != null)
                    {
                        // Order: status EXPANDED, AudioService told, current playlist replaced,
                        // broadcast sent, and then an optional save, which moves status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(result);
                        broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        if (saveAfterExpanding)
                        {
                            savePlaylist(result, sFileName);
                        }
                    }

                }
                return;
            }
            else if ((getPrefix() + "action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
                return;
            }
            else if ((getPrefix() + "action.CANCEL").equals(action))
            {
                // Nothing to do here - already handled in onStartCommand
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getPrefix() + "action.CANCEL").equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                // Asks the system to stop the service, whose onDestroy applies the same
                // cancellation again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status name is always included. The file name and playlist id are added only when
     * non-null, and callers pass the file for LOAD or SAVE and the id for EXPAND.
     */
    private void broadcastError(String sFileName, String sPlaylistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (sFileName != null)
        {
            broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", sFileName);
        }
        if (sPlaylistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", sPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
