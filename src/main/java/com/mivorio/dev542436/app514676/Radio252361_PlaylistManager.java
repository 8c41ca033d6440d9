package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev542436.app514676.Playlist.PlaylistExpander;
import com.mivorio.dev542436.app514676.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages and stores playlists locally.
 * Loads a playlist from a file and allows it to be expanded from string-array
 * resources. Also allows saving to a file.
 * Communicates status (success etc) using Androids LocalBroadcastManager.
 */
public class Radio252361_PlaylistManager extends IntentService {
  /**
   * Actions and broadcasts use PREFIX, which contains Radio252361, while extras use EXTRA_PREFIX,
   * which does not. Receivers match these exact strings, so changing either prefix breaks every
   * sender and receiver.
   */
  private static final String PREFIX = "com.mivorio.dev542436.app514676.Radio252361.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.";
  private static final String PREFS_NAME = "com.mivorio.dev542436.app514676.Radio252361.PlaylistManager";
  private static final String PREF_KEY_STATUS = "STATUS";
  public static final String ACTION_LOAD = 
    PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = 
    PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = 
    PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = 
    PREFIX + "action.CANCEL";
  
  public static final String BROADCAST_PLAYLIST_LOADED = 
    PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = 
    PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = 
    PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = 
    PREFIX + "broadcast.ERROR";
    
  public static final String EXTRA_FILENAME = 
    EXTRA_PREFIX + "extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = 
    EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = 
    EXTRA_PREFIX + "extra.STATUS";
  public static final String EXTRA_FILES_RES_ID = 
    EXTRA_PREFIX + "extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = 
    EXTRA_PREFIX + "extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = 
    EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = 
    EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = 
    EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = 
    EXTRA_PREFIX + "extra.PLAYLIST_ID"; 
    
  /**
   * Static so the playlist outlives this IntentService instance, which stops once its queue is
   * empty. getCurrentPlaylist reads it without a running service.
   */
  private static Playlist currentPlaylist;
  /** Volatile because it is read from the main thread as well as the worker thread */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /** Volatile so that the main thread can cancel the worker thread */
  private volatile boolean cancelled;
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  
  
  /**
   * Create this class as an Intent Service to perform actions in the background.
   */
  public Radio252361_PlaylistManager() {
    super("Radio252361_PlaylistManager");
  }
  
  
  /**
   * Create an Intent that loads the playlist from the given file.
   */
  static Intent createLoadIntent(Context ctx, 
                                        String filename) {
    Intent iLoad = new Intent(ACTION_LOAD, 
                                         null, 
                                         ctx, 
                                         Radio252361_PlaylistManager.class);
    iLoad.putExtra(EXTRA_FILENAME, filename);
    // 0 means no age limit. Without this extra, onHandleIntent would default to one day.
    iLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return iLoad;
  }
  
  
  /**
   * Load the playlist from the given file.
   * @param filename name of the file to load
   * @param maxAgeMSecs maximum age of the saved playlist, or 0 or less for no limit
   * @return the loaded playlist, or null if it was not loaded
   */
  private Playlist loadPlaylist(String filename, 
                                long maxAgeMSecs) {
    Playlist result = null;
    
    loader = new PlaylistLoader();
    if (loader != null) {
      PlaylistStatus error;
      try {
        long tStart = System.currentTimeMillis();
        loader.load(this, filename);
        // Returns null without changing status, so status stays at LOADING as set by
        // onHandleIntent.
        if (loader.isCancelled() || loader.hasFailed()) return result;
        // Age is the start time minus the file's timestamp. For example, a 90,000,000 ms age with
        // a one-day limit of 86,400,000 ms is STALE. A negative age, meaning a timestamp in the
        // future, is also STALE when a limit is set.
        long duration = tStart - loader.timestamp;
        // Only proceed if the file is not too old
        if (maxAgeMSecs > 0L && (duration < 0L || duration > maxAgeMSecs)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          result = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(result);
        }
        return result;
      } catch (FileNotFoundException e) {
        error = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        error = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only through an exception. FileNotFoundException must be caught before IOException
      // because it is a subclass of it.
      setStatus(error);
    } 
    
    return result;
  }
  
  
  /**
   * Retrieve the status of the most recent Load, Save or Expand (as a static method).
   * @param ctx context wrapper to get to preferences
   * @return status of the most recent operation
   */
  static PlaylistStatus getStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    String value = null;
    SharedPreferences prefs = 
      ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
      value = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      // Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
      // stored name matches no PlaylistStatus constant, so renaming a constant affects values
      // already saved.
      status = PlaylistStatus.valueOf(value);
    }
    return status;
  }
  
  
  public static String getPrefix() {
    return PREFIX;
  }
  
  
  /**
   * Set the current playlist of this manager statically.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    Radio252361_PlaylistManager.currentPlaylist = playlist;
  }
  
  
  /**
   * Save the specified playlist to disk with the filename provided.
   * Sets an error status and broadcasts an error if playlist or filename is missing
   * or saving fails.
   */
  private void savePlaylist(Playlist playlist, 
                            String filename) {
    // A null playlist or a null or empty filename goes straight to ERROR_SAVING. In that case
    // broadcastError leaves out a null filename.
    PlaylistStatus error = PlaylistStatus.ERROR_SAVING;
    
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
    setStatus(error);
    broadcastError(filename, null);
  }
  
  
  /**
   * Change the status of this object.
   * Status is saved in a preference associated with this class so that other objects outside the 
   * service can also see the current status.
   * @param newStatus value to which to change status
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    // The static status queries read only this preference, not the field, so every status change
    // has to go through here.
    this.putStatus(PREF_KEY_STATUS, newStatus);
  }
  
  
  /**
   * Broadcast a BROADCAST_PLAYLIST_SAVED from this Service.
   */
  private void broadcastSaved(String filename) {
    Intent iReply = new Intent();
    iReply.setAction(BROADCAST_PLAYLIST_SAVED);
    // Set the event category and add the data we want to include
    iReply.addCategory(Intent.CATEGORY_DEFAULT);
    iReply.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(iReply);
  }
  
  
  /**
   * Put the specified status value in shared preferences.
   */
  private void putStatus(String prefKey, 
                         PlaylistStatus value) {
    SharedPreferences prefs = 
      getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(prefKey, value.name());
        // commit writes synchronously, so a receiver that calls getStatus after the broadcast that
        // follows sees the new value.
        editor.commit();
      }
    }
  }
  
  
  /**
   * Broadcast a BROADCAST_ERROR from this Service.
   */
  private void broadcastError(String filename, 
                              String playlistID) {
    Intent iReply = new Intent();
    iReply.setAction(BROADCAST_ERROR);
    // Set the event category and add the data we want to include
    iReply.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status at the time of the call, so callers set the error status before
    // broadcasting.
    iReply.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) iReply.putExtra(EXTRA_FILENAME, filename);
    if (playlistID != null) iReply.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    broadcastManager.sendBroadcast(iReply);
  }
  
  
  /**
   * Retrieve the current playlist from this manager.
   * @return null if there is no playlist currently loaded
   */
  static Playlist getCurrentPlaylist() {
    return Radio252361_PlaylistManager.currentPlaylist;
  }
  
  
  /**
   * Is this service currently expanding?
   * @param ctx context wrapper to get to preferences
   * @return true if status is EXPANDING
   */
  static boolean isExpanding(ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }
  
  
  /**
   * Is this service loading or expanding?
   * @param ctx context wrapper to get to preferences
   * @return true if status is LOADING or EXPANDING
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    // These read the stored preference, so they report the last status written even after the
    // service has stopped.
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.LOADING ||
           status == PlaylistStatus.EXPANDING;
  }
  
  
  /**
   * Is this service saving or expanding?
   * @param ctx context wrapper to get to preferences
   * @return true if status is SAVING or EXPANDING
   */
  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING;
  }
  
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }


  @Override
  public void onDestroy() {
    // Stop a running load unless the playlist is being saved,
    // and stop a running expansion.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isRunning() || loader.isPending()) {
          loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
      
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }


  @Override
  protected void onHandleIntent(Intent intent) {
    String action;
    String filename, playlistId;
    long maxAge;
    String[] files, titles, descriptions, trackTypes;
    
    if (intent == null) return;
    action = intent.getAction();
    
    // Status is set before the work starts so that isLoadingOrExpanding reports true for the whole
    // load.
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      filename = intent.getStringExtra(Radio252361_PlaylistManager.EXTRA_FILENAME);
      // MAX_AGE is optional. If it is not specified, it is assume to be a day.
      maxAge = intent.getLongExtra(Radio252361_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
                                   DateUtils.DAY_IN_MILLIS);
      Playlist playlist = null;
      if (filename != null && !"".equals(filename)) {
        playlist = loadPlaylist(filename, maxAge);
        // Check whether loading was cancelled
        if (cancelled || 
           (loader != null && loader.isCancelled()) ||
           (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
        	Intent iReply = 
        		new Intent();
        	if (playlist != null) {
        		iReply.setAction(BROADCAST_PLAYLIST_LOADED);
        		// Set the event category and add the data we want to include
        		iReply.addCategory(Intent.CATEGORY_DEFAULT);
        		// Hold a reference to the loaded playlist so that we can access it
        		// immediately
        		currentPlaylist = playlist;
        		iReply.putExtra(EXTRA_FILENAME, filename);
        		iReply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        		broadcastManager.sendBroadcast(iReply);
        	}
        } else {
        	Intent iReply = 
        		new Intent();
        	iReply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        	// Set the event category and add the data we want to include
        	iReply.addCategory(Intent.CATEGORY_DEFAULT);
        	// We can't hold a reference to currentPlaylist here because we don't have one
        	iReply.putExtra(EXTRA_STATUS, status.name());
        	iReply.putExtra(EXTRA_FILENAME, filename);
        	broadcastManager.sendBroadcast(iReply);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion needs a playlist held from an earlier load. Without one it ends as
      // ERROR_EXPANDING with no id.
      Playlist playlist = currentPlaylist;
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      playlistId = playlist.id;
      // Resources.getStringArray returns a string array
      // XML resources can be string arrays set out in lists.
      int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResID = 
        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      filename = intent.getStringExtra(Radio252361_PlaylistManager.EXTRA_FILENAME);
      // SAVE_AFTER_EXPANDING is optional. If it is not specified, it is assume to be false.
      boolean saveAfterExpanding = 
          (!"".equals(filename) && 
           intent.getBooleanExtra(Radio252361_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
      
      Playlist p = null;
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else if (playlist != null) {
        Resources res = getResources();
        if (res != null) {
          expander = new PlaylistExpander(playlist.id, 
                                          playlist.title);
          if (expander != null) {
            files = res.getStringArray(filesResID);
            titles = res.getStringArray(titlesResID);
            descriptions = res.getStringArray(descriptionsResID);
            trackTypes = res.getStringArray(trackTypesResID);
            p = expander.expand(files, 
                                     titles, 
                                     descriptions, 
                                     trackTypes).build();
          }
        }
      }
      
      // Cancellation takes precedence even if the expander produced a playlist.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      } else if (p != null) {
        setStatus(PlaylistStatus.EXPANDED);
        
        AudioService.onPlaylistExpanded(p);
        
        Intent iReply = new Intent();
        if (p != null) {
        	iReply.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	// Set the event category and add the data we want to include
        	iReply.addCategory(Intent.CATEGORY_DEFAULT);
        	// Hold a reference to the expanded playlist so that we can access it
        	// immediately
        	currentPlaylist = p;
        	iReply.putExtra(EXTRA_PLAYLIST_ID, p.id);
        	broadcastManager.sendBroadcast(iReply);
        }
        
        // The save runs after the EXPANDED broadcast, so status moves on to SAVING and then SAVED
        // or ERROR_SAVING.
        if (saveAfterExpanding) savePlaylist(p, filename);
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever playlist is currently held. A null playlist gives ERROR_SAVING.
      Playlist playlist = currentPlaylist;
      filename = intent.getStringExtra(Radio252361_PlaylistManager.EXTRA_FILENAME);
      savePlaylist(playlist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Nothing to do here, because onStartCommand has already set the flag before this intent was
      // queued.
      ; // cancellation is handled in onStartCommand
    }
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handled here on the main thread because onHandleIntent runs queued intents one at a time, so
    // a cancel intent would wait behind the work it is meant to stop.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // Stays true for the rest of this instance, so load and expand intents still queued also end
      // as cancelled.
      cancelled = true;
      // Stop any running load or expansion
      if (loader != null) {
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
