/*
 * Handles playlist load, expand and save requests one at a time on the service's worker thread,
 * and keeps the resulting playlist in a static field that other components read through
 * getCurrentPlaylist. Each step sets a PlaylistStatus in the instance and, synchronously, in
 * shared preferences, so the static is...Expanding checks can query progress without a service
 * instance. Loading fills the shared playlist, expanding replaces it with one built from
 * string-array resources and may then save it, and saving writes the shared playlist to a file.
 * Results go out as local broadcasts. A CANCEL intent takes effect in onStartCommand, before it is
 * queued.
 */
package com.mivorio.dev542436.app514676;

import android.support.v4.content.LocalBroadcastManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252356_PlaylistManager extends IntentService {
        
    /**
     * Request actions dispatched by onHandleIntent; createLoadIntent builds the FETCH request.
     */
    private static final String ACTION_FETCH_PLAYLIST = "com.mivorio.dev542436.app514676.Radio252356.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev542436.app514676.Radio252356.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev542436.app514676.Radio252356.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev542436.app514676.Radio252356.PlaylistManager.action.CANCEL";

    /**
     * All result broadcasts share this prefix; ERROR and NOT_LOADED are public so receivers
     * outside the class can register for them.
     */
    private static final String ACTION_BROADCAST_PREFIX = "com.mivorio.dev542436.app514676.Radio252356.PlaylistManager.broadcast.";
    private static final String ACTION_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    public static final String ACTION_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    /**
     * Extra keys read from request intents and written into result broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILE_NAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILE_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLE_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESC_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * If the SAVE_AFTER_EXPANDING is set to true, then after expanding the playlist it will be
     * saved to the file name given in EXTRA_FILE_NAME.
     */
    private static final String EXTRA_SAVE_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
    /**
     * Saving after expanding also needs a file name; EXTRA_SAVE_FILENAME holds the same key string
     * as EXTRA_FILE_NAME, so both read the same extra.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPE_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * The playlist currently held in memory.
     */
    private static Playlist currentPlaylist;

    /**
     * Set when a cancel request arrives. Cancelling does not interrupt a loader
     * that is saving when the service is destroyed.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; it still holds the last expander after expansion ends.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never reset in this class, so once a cancel arrives, later loads and expands handled by the
     * same instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any intent is handled; every broadcast below goes through
     * it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * The status is persisted under this preferences file and key so static helpers can read it
     * without a running service; the field mirrors the last value written.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev542436.app514676.Radio252356.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name labels the IntentService worker thread.
     */
    public Radio252356_PlaylistManager() {
        super("Radio252356_PlaylistManager");
    }

    /**
     * Common start of every action and broadcast string in this class, so a receiver can match any
     * of them by prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev542436.app514676.Radio252356.PlaylistManager.";
    }

    /**
     * @param context
     * @param m3uFileName name of the playlist file to load
     * @return
     */
    static Intent createLoadIntent(Context context, String m3uFileName) {
        // Explicit intent that targets this service with the FETCH action.
        Intent intent = new Intent(ACTION_FETCH_PLAYLIST, null, context, Radio252356_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, m3uFileName);
        // A maximum age of 0 disables the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the loaded playlist, or null when the file is stale, missing, unreadable, cancelled
     * or failed; stale, missing and unreadable files each leave a matching status, while a
     * cancelled or failed load changes no status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        // Kept in the field so onStartCommand and onDestroy can cancel this load.
        loader = new Playlist.PlaylistLoader();
        Playlist pl = null;
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed load returns null here and leaves the LOADING status the
                // caller set.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long savedTime = loader.timestamp;
                    final long ageMillis = now - savedTime;
                    // Age is measured from just before the load against loader.timestamp. Example:
                    // maxAgeMillis 86400000 with a timestamp 90000000 ms earlier gives age
                    // 90000000, above the limit, so STALE and null. A future timestamp gives a
                    // negative age and is also STALE. A maxAgeMillis of 0 skips the check.
                    if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // too long since load
                        setStatus(PlaylistStatus.STALE);
                        return pl;
                    }
                    // synchronous
                    pl = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before the caller replaces
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(pl);
                }
            }  catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }
    
    /**
     * Reads the persisted status, or UNKNOWN if none has been written.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
            final String statusStr = prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            storedStatus = PlaylistStatus.valueOf(statusStr);
        }
        return storedStatus;
    }
    
    /**
     * Replaces the shared playlist with no status change and no broadcast.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * This is called from the SAVE intent but also after expanding the playlist
     * when it is to be saved after expanding.
     * 
     * Errors are recorded and announced to listeners.
     * 
     * @param pl
     * @param filename
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        // A null playlist, or a null or empty file name, skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field; onDestroy leaves it alone while the status is SAVING, so a
            // save in progress is not cut short.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                    // Returning here keeps the error path below for failures only.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }        
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }
    
    /**
     * Every status change goes through here, so the field and the preferences hold the same value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(SHARED_PREFS_KEY_STATUS, newStatus);
    }
    
    private void sendPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);  
    }

    /**
     * @param key
     * @param newStatus
     */
    private void saveStatus(final String key, final PlaylistStatus newStatus) {
        // commit writes synchronously on the worker thread, so getStatus sees the new value as
        // soon as setStatus returns.
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {            
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString(key, newStatus.name());   
                edit.commit();
            }
        }
    }
    
    /**
     * Every error broadcast carries the current status name, so receivers can tell which stage
     * failed; file name and playlist id are added only when non-null.
     */
    private void sendError(final String filename, final String playListId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
        }
        if(playListId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playListId);
        }
        broadcaster.sendBroadcast(broadcastIntent);  
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These checks read the persisted status, so they work from any context and report the last
     * status written, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only within this app's process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, except while SAVING, when the same field
        // holds a save.
        if (status != PlaylistStatus.SAVING && loader!= null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_FETCH_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);         
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // A missing extra defaults to 86400000 ms, one day; createLoadIntent passes 0,
                // which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (fileName != null && !"".equals(fileName) ) {
                    Playlist list = loadPlaylist(fileName, maxAgeMillis);        
                    // Cancellation overrides any result, so a playlist loaded just before a cancel
                    // is dropped and currentPlaylist is kept.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(fileName, null);
                    } else if (list != null) {
                        // broadcast success
                        if (list != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful, uncancelled
                            // load.
                            currentPlaylist = list;
                            broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // No playlist and no cancel: the broadcast carries the status loadPlaylist
                        // left, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty file name never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist already loaded; with none, it fails at once with
                // ERROR_EXPANDING.
                final Playlist pl = getCurrentPlaylist();
                if (pl != null) {
                    String plId = pl.id;
                    Playlist expandedPl = null;
                    // Callers must supply all four ids, each naming a string-array resource; a
                    // missing extra reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLE_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESC_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPE_RES_ID, 0);
                    String saveFileName = intent.getStringExtra(EXTRA_SAVE_FILENAME);
                    // A null save name passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFileName)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                
                    // Checked before any resource is read, so an expand queued behind a cancel
                    // ends here.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, pl.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (this.expander != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String types[] = resources.getStringArray(typesResId);
                                
                                Playlist.PlaylistExpander expander = this.expander;
                                // Metadata is copied from the source playlist so the built
                                // playlist keeps it.
                                expander.artist = pl.artist;
                                expander.album = pl.album;
                                expander.genre = pl.genre;
                                expander.imageUrl = pl.imageUrl;
                                
                                // expand takes the four arrays read above, and build produces the
                                // new playlist.
                                expandedPl = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel during expansion discards the result, even if one was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, plId);
                        
                    } else if (expandedPl != null) {
                        // Order: status, AudioService, then currentPlaylist swap and broadcast,
                        // then the optional save, whose SAVING and SAVED statuses replace
                        // EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPl);
                        
                        if (expandedPl != null) {
                            // broadcast success
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPl;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPl, saveFileName);
                        }

                    } else { // expanded == null
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, plId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves the shared playlist; with none loaded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILE_NAME));
                 
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while another intent is still being handled. The cancel intent still goes to super
     * and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Mark as cancelled, stop any running loader or expander and stop the service.
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
