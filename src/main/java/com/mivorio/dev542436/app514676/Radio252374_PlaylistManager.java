/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome through local broadcasts whose
 * extras carry the filename, playlist id or status name. Every status change goes through
 * setStatus, which keeps it in the instance field and also writes it to private SharedPreferences,
 * so the static is... helpers can read it from any ContextWrapper without a service instance. A
 * successful load or expansion is stored in the static currentPlaylist, which later EXPAND and
 * SAVE requests work on, so those need a prior LOAD or setCurrentPlaylist. Cancellation arrives
 * through onStartCommand on the main thread, setting a volatile flag and marking the running
 * loader or expander cancelled, which onHandleIntent checks after that work returns.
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

public class Radio252374_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built on this prefix, which getActionPrefix also returns.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev542436.app514676.Radio252374.PlaylistManager.";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * These are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so they reach only
     * receivers registered in this app's process.
     */
    public static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Resource ids of the string arrays that an EXPAND request reads; a missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent
     * onHandleIntent uses one day, while createLoadIntent always sets 0.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ignored when the filename extra is the empty string; with no filename extra at all the flag
     * still applies, and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * SharedPreferences file that holds the last status under the key STATUS, written by
     * storeStatus and read by readStatus.
     */
    public static final String PREFS_NAME = "com.mivorio.dev542436.app514676.Radio252374.PlaylistManager";

    public static final String HOST = "Radio252374_PlaylistManager";
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; error
     * and not-loaded broadcasts send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save so that onStartCommand and onDestroy, on the main thread, can
     * mark the one in use as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so once set every later LOAD and EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast relies on it, so no request can be handled before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static so it outlives each service instance, which IntentService stops when its queue is
     * empty; holds the last loaded or expanded playlist, or the one given to setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    // Constructor
    public Radio252374_PlaylistManager() {
        super(HOST);
    }

	/**
	 * Builds an explicit LOAD intent for this service with a max age of 0, which turns off the
	 * staleness check so any properly read playlist counts as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio252374_PlaylistManager.class);
        intent.putExtra(Radio252374_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio252374_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
    /**
     * Returns the playlist only when the loader was neither cancelled nor failed and its timestamp
     * is within the limit; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING,
     * or still LOADING when the loader was cancelled or failed without throwing. For example, with
     * the one-day limit of 86400000 ms a file saved 90000000 ms earlier is STALE, and a timestamp
     * in the future gives a negative age, which is STALE too.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
    	Playlist playlist = null;
    	
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started
                // rather than from when reading finished.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {           // only process the playlist if it has been loaded properly and not cancelled
                    final long ageMillis = now - playlistLoader.timestamp;

                    if (maxPlaylistAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxPlaylistAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent updates currentPlaylist and
                        // sends BROADCAST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException exception) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last stored by any instance and returns UNKNOWN when none is stored; a
     * stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Supplies the playlist that later EXPAND and SAVE requests work on, without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio252374_PlaylistManager.currentPlaylist = currentPlaylist;
	}	

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast before
     * any file is touched; otherwise the status goes from SAVING to SAVED or ERROR_SAVING, and
     * only success sends BROADCAST_SAVED. The loader wrapping the playlist is kept in the field,
     * and onDestroy leaves it running while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, final String filename) {        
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
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException exception) {
                    exception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the instance field and the stored copy equal, so static readers and the broadcasts see
     * the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);        
    }
    
    private void storeStatus(String key, PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * The current status name always goes out as EXTRA_STATUS, so receivers can tell from it which
     * step failed; filename and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Radio252374_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio252374_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(Radio252374_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(Radio252374_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);        
    }    

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the stored status, so they report the last status written, not whether a
	 * service instance is running now.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);       	   
    }

    /**
     * Can run on the main thread while onHandleIntent is still working, so it only flags the
     * loader or expander as cancelled, and onHandleIntent sees that once the current call returns.
     */
    @Override
    public void onDestroy() {
        // stop any unfinished load or expansion
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread with one intent at a time, so LOAD, EXPAND and SAVE
     * never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so readers see it even when
                // the request fails at once.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);   // default to 1 day

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return; 
                } else {
                	Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);

                    // A cancellation flag set before or during the load turns the result into
                    // CANCELLED_LOADING, even when a playlist was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return; 
                    }

                    // load is complete or an error was encountered
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success, so a failed load keeps the
                            // previous playlist for later EXPAND or SAVE.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Sent for STALE, NOT_FOUND, ERROR_LOADING, or a loader that failed
                        // without throwing, with EXTRA_STATUS telling which.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);                        
                    }
                }                    
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist, not on anything in the intent, so an
                // EXPAND before any LOAD or setCurrentPlaylist ends as ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return; 
                }
                
                final Playlist sourcePlaylist = playlist;
                // Taken before playlist is reassigned, so later error broadcasts still name the
                // source playlist.
                String playlistId = playlist.id;
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// An empty filename turns saving off whatever the flag says.
            	final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);                
                
                if (cancelled) { 
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so onStartCommand and onDestroy can cancel it from the
                        // main thread; artist, album, genre and image are copied from the source
                        // playlist.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);                    	
                            playlistExpander.artist = playlist.artist;
                            playlistExpander.album = playlist.album;
                            playlistExpander.genre = playlist.genre;
                            playlistExpander.imageUrl = playlist.imageUrl;
                        	// The expanded result replaces the local reference and, on success,
                        	// also becomes currentPlaylist.
                        	playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                    		playlist = null;
                        }
                    } else {
                    	playlist = null;
                    }
                }

                // Checked after expand returns; a cancelled expansion is discarded, so
                // currentPlaylist keeps the source playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return; 
                }
                // expanding playlist is complete or an error was encountered
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded result, which also becomes
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return; 
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // CANCEL is processed in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }

}
