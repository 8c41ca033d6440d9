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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio252353_PlaylistManager extends IntentService {
  /// Name of the shared preferences holding the saved status
  private static final String STATUS_PREFS_FILE_NAME = "com.mivorio.dev542436.app514676.Radio252353.PlaylistManager";

  /// Key of the saved status in the shared preferences
  private static final String STATUS_PREF_KEY = "STATUS";

  /// Action when expanding is done in the background
  private static final String ACTION_EXPAND = "com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.action.EXPAND";

  /// Action when loading is done in the background     
  private static final String ACTION_LOAD = "com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.action.LOAD";

  /// Action when saving is done in the background     
  private static final String ACTION_SAVE = "com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.action.SAVE";

  /// Action when loading or expanding is cancelled     
  private static final String ACTION_CANCEL 
    = "com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.action.CANCEL";

  /// Extra that contains the filename of the playlist
  private static final String EXTRA_FILENAME 
    = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";

  /// Extra that contains the playlist ID of the current playlist in memory
  private static final String EXTRA_PLAYLIST_ID 
    = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";

  /// Extra that contains the status of the playlist
  private static final String EXTRA_STATUS 
    = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";

  /// Extra that contains the resource ID of a string array containing the original 
  /// supplied file paths of tracks associated with this playlist
  private static final String EXTRA_FILES_RES_ID 
    = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";

  /// Extra that contains the resource ID of a string array containing the track titles
  private static final String EXTRA_TITLES_RES_ID 
    = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";

  /// Extra that contains the resource ID of a string array containing the track descriptions
  private static final String EXTRA_DESCRIPTIONS_RES_ID 
    = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /// Extra that contains the resource ID of a string array containing the track types
  private static final String EXTRA_TRACK_TYPES_RES_ID 
    = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /// Extra that contains the maximum age in milliseconds of the playlist file to load.
  /// Values less than or equal to zero mean the maximum age is infinite. 
  private static final String EXTRA_MAX_AGE_MILLISECS 
    = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /// Extra that contains an indicator of whether or not the expansion should be saved  
  private static final String EXTRA_SAVE_AFTER_EXPANDING 
    = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /// Broadcast intent action for a playlist that was been loaded     
  private static final String BROADCAST_PLAYLIST_LOADED 
    = "com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.broadcast.PLAYLIST_LOADED";  

  /// Broadcast intent action for a playlist that has been saved     
  private static final String BROADCAST_PLAYLIST_SAVED 
    = "com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.broadcast.PLAYLIST_SAVED";  

  /// Broadcast intent action for a playlist that has been expanded     
  private static final String BROADCAST_PLAYLIST_EXPANDED 
    = "com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.broadcast.PLAYLIST_EXPANDED";  

  /// Broadcast intent action for a playlist that has not been loaded     
  private static final String BROADCAST_PLAYLIST_NOT_LOADED 
    = "com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";  
  
  /// Broadcast intent action for a problem encountered during a play list task
  private static final String BROADCAST_ERROR 
    = "com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.broadcast.ERROR";  
  
  /// The current state of the playlist manager, which will be one of the known constants of PlaylistStatus
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /// Expander of a playlist 
  private volatile Playlist.PlaylistExpander expander;
  
  /// Loader of a playlist 
  private volatile Playlist.PlaylistLoader loader;

  /// The current playlist
  private static Playlist currentPlaylist;

  /// Local broadcaster of status messages
  private LocalBroadcastManager broadcaster; 

  /// Indicates if the operation currently in progress has been cancelled
  private volatile boolean cancelled;
  
  /**
   * Creates the playlist manager service.
   */
  public Radio252353_PlaylistManager() {
    // This name is given to the worker thread that runs onHandleIntent.
    super("Radio252353_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcasts go only to receivers within this app's process.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Creates an intent that makes this service load a playlist.
   *
   * @param context The context of the calling activity
   * @param filename The file name from which to load the playlist
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio252353_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // 0 means the file is loaded whatever its age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;  
  }

  /**
   * Loads the playlist from the given file.
   * 
   * @param filename The name of the file from which to load the playlist
   * @param maxAgeMillis The maximum age of the file from which to load the playlist
   * @return the playlist, or null if it was not loaded
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // The time is taken before reading, so the time spent reading is not counted in the file's
        // age.
        final long nowMillis = System.currentTimeMillis();

        loader.load(this, filename);
        // A cancelled or failed read returns null without setting a status. The status stays
        // LOADING unless readFile changed it.
        if (loader.isCancelled() || loader.hasFailed()) {
          return playlist;
        }

        // A file timestamped in the future gives a negative age. With a limit set, that counts as
        // stale. Example: with a limit of 86,400,000 ms, a file 90,000,000 ms old becomes STALE
        // and null is returned.
        long ageMillis = nowMillis - loader.timestamp;
        if (maxAgeMillis > 0L) {
          if (ageMillis < 0L || ageMillis > maxAgeMillis) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
        } 

        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      } 
    }

    return playlist;
  }

  /**
   * Returns the prefix of the actions and broadcasts of this service.
   * 
   * @return the action prefix
   */
  public static String getActionPrefix() {
    // This matches the start of every ACTION_ and BROADCAST_ constant. The EXTRA_ constants use a
    // different prefix and do not match.
    return "com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.";
  }
  
  /**
   * Sets the current playlist that was built using the playlist manager.
   * 
   * @param playlist The built playlist to set as the current one 
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves the playlist to the given file.
   * 
   * @param playlist The playlist to save
   * @param filename The name of the file to which to save the playlist
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, reports ERROR_SAVING without touching any
    // file.
    if ((playlist == null)   ||
        (filename == null)   ||
        (filename.equals("")))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // SAVING is set here as well because this method is also reached from the expand path.
    setStatus(PlaylistStatus.SAVING);

    // The loader field now points at the writer, so a cancel can reach it. onDestroy skips it
    // while the status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader != null) {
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

  /**
   * Sets the current status in memory and in the shared preferences.
   * 
   * @param status The new status to save as the current status.
   */
  private void setStatus(PlaylistStatus status) {
    // The status is kept in shared preferences so that the static isLoading, isSaving and
    // isExpanding checks can read it without a service instance.
    this.status = status;
    saveStatusPref(STATUS_PREF_KEY, status);
  }

  /**
   * Stores a status under the given key in the shared preferences.
   * 
   * @param key The preference key
   * @param status The status to store
   */
  private void saveStatusPref(String key, PlaylistStatus status) {
    SharedPreferences settings = getSharedPreferences(STATUS_PREFS_FILE_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously. The status is on disk before any broadcast that follows it.
        editor.commit();
      }
    }
  }

  /**
   * Reads the status that was saved in the shared preferences. 
   * 
   * @param context The context of the calling activity
   * @return the saved status
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(STATUS_PREFS_FILE_NAME, Context.MODE_PRIVATE);
    if ((settings != null) && settings.contains(STATUS_PREF_KEY)) {
      // The stored text must be the name of a PlaylistStatus constant. Otherwise valueOf throws
      // IllegalArgumentException.
      status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Broadcast a message that the playlist was expanded in the background and is now available for use.
   */
  private void broadcastPlaylistExpanded(final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Broadcast a message that the playlist was loaded in the background and is now available for use.
   */
  private void broadcastPlaylistLoaded(String filename, final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Broadcast a message that the playlist was saved in the background.
   */
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Broadcast a message that the playlist was NOT loaded in the background.
   */
  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status at the time of sending is included, e.g. STALE, NOT_FOUND or ERROR_LOADING, so
    // receivers can tell why nothing was loaded.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Broadcast an error message which provides more details about the status and possibly some information about the
   * file and/or playlist. 
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // A null filename or playlist ID is left out of the intent rather than stored as null.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Returns the current playlist that is in memory.
   * 
   * @return the current playlist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns a value indicating whether or not a playlist is being expanded.
   * 
   * @return the indicator
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns a value indicating whether or not a playlist is being loaded.
   * 
   * @return the indicator
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving, because an expansion may end in
    // a save.
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Returns a value indicating whether or not a playlist is being saved.
   * 
   * @return the indicator
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onDestroy() {
    // A save in progress is not cancelled. Only a pending or running load or expansion is marked
    // cancelled.
    if ((status != PlaylistStatus.SAVING) &&
        (loader != null) &&
        (loader.isPending() || loader.isRunning()))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) &&
        (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {    

    // Without an intent there is no action to perform.
    if (intent == null) {
      return;
    }
    
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Without this extra the age limit defaults to one day (86,400,000 ms). createLoadIntent
      // passes 0, which turns the limit off.
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if ((filename != null) && (!filename.equals(""))) {
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Any cancellation wins over a loaded playlist. A playlist read before the cancel is then
        // neither stored nor announced as loaded.
        if ((cancelled) ||
            ((loader != null) && (loader.isCancelled())) ||
            ((expander != null) && (expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename,  null);
        } else if (playlist != null) {
          // currentPlaylist is static, so it outlives this service instance and is shared with any
          // later one.
          currentPlaylist = playlist;
          broadcastPlaylistLoaded(filename, playlist.id);
        } else {
          broadcastPlaylistNotLoaded(filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = getCurrentPlaylist();
      if (playlist != null) {
        final String playlistId = playlist.id;
        // Each resource ID defaults to 0 when its extra is missing. getStringArray throws
        // Resources.NotFoundException for an ID that does not exist, so callers must supply all
        // four.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns off saving after expanding. A null filename does not, and
        // savePlaylist then reports ERROR_SAVING.
        final boolean saveAfterExpanding = ("".equals(filename)) ? 
            false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist expandedPlaylist;
        // A cancel that arrived before this intent was handled skips expansion entirely.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          expandedPlaylist = null;
          return;
        } else {
          expandedPlaylist = expand(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
        }

        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the expanded playlist. The expanded one becomes current
          // only after that call.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          currentPlaylist = expandedPlaylist;
          broadcastPlaylistExpanded(expandedPlaylist.id);
          // Saving starts only after the EXPANDED broadcast, so listeners see the expansion before
          // the status moves to SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);            
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      Playlist playlist = getCurrentPlaylist();
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // All work is done in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
        // thread. The flags are set here, not queued, so the running task sees them at once.
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // The cancel intent is still passed to the superclass and queued, but onHandleIntent
        // ignores it.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
    
  /**
   * Expands a playlist with the tracks listed in the given string array resources.
   * 
   * @param playlist The playlist to expand
   * @param filesResId The resource ID of the array containing filenames
   * @param titlesResId The resource ID of the array containing track titles
   * @param descriptionsResId The resource ID of the array containing track descriptions
   * @param trackTypesResId The resource ID of the array containing track types
   * @return the expanded playlist, or null if it could not be expanded
   */
  private Playlist expand(Playlist playlist, int filesResId, int titlesResId, 
      int descriptionsResId, int trackTypesResId) 
  {
    Resources resources = getResources();
    if (resources == null) {
      return null;
    }

    // The expander is kept in a field so that onDestroy and a cancel intent can stop it.
    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
    if (expander == null) {
      return null;
    }

    final String[] filenames = resources.getStringArray(filesResId);
    final String[] titles = resources.getStringArray(titlesResId);
    final String[] descriptions = resources.getStringArray(descriptionsResId);
    final String[] trackTypes = resources.getStringArray(trackTypesResId);

    // The expanded playlist keeps the source playlist's title.
    expander.title = playlist.title;
    playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();

    return playlist;
  }
  
}
