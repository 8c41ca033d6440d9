/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast whose action is getActionPrefix() plus a suffix. A
 * load reads a saved playlist file and makes it the shared static current playlist. An expand
 * builds a larger playlist from the current one plus string-array resources, replaces the current
 * playlist with it, and can then save it. A save writes the current playlist to a file. Each
 * status change is kept both in a field and in SharedPreferences, so other components can poll
 * progress through the static is... helpers, while a cancel intent is acted on at once in
 * onStartCommand, ahead of the queue.
 */
package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev542436.app514676.Playlist.PlaylistExpander;
import com.mivorio.dev542436.app514676.Playlist.PlaylistLoader;
import com.mivorio.dev542436.app514676.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252344_PlaylistManager extends IntentService {
  private static final String PACKAGE_NAME = "com.mivorio.dev542436.app514676.Radio252344.PlaylistManager";
  private static final String PREFS_NAME = "com.mivorio.dev542436.app514676.Radio252344.PlaylistManager";

  /**
   * Actions read by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead.
   */
  private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
  private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
  private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
  private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

  // Appended to getActionPrefix()
  private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "broadcast.ERROR";

  /**
   * Extra keys used both in incoming request intents and in outgoing broadcasts; EXTRA_STATUS
   * carries a PlaylistStatus name.
   */
  private static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * SharedPreferences key under PREFS_NAME holding the latest status name, written by
   * persistStatus and read by readStatus.
   */
  private static final String KEY_STATUS = "STATUS";

  /**
   * Static, so it outlives a single service instance: set by a successful load or expand, and read
   * by expand and save.
   */
  private static Playlist currentPlaylist;
  /**
   * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; once
   * set it stays true for this service instance, so loads and expands still queued also end as
   * cancelled.
   */
  private volatile boolean cancelled;
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public Radio252344_PlaylistManager() {
    super("Radio252344_PlaylistManager");
  }

  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a saved copy is accepted
   * whatever its timestamp.
   */
  static Intent createLoadIntent(Context ctxt, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, ctxt, Radio252344_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    return intent;

  }
  
  /**
   * Returns the loaded playlist, or null when the file is missing, unreadable, too old, cancelled
   * or failed; cancelled or failed loads return null without changing the status, and the caller
   * picks the broadcast.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    this.loader = new PlaylistLoader();
    if (this.loader != null) {
      try {
        // The time is taken before reading, so the age is measured from the start of the request.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (! this.loader.isCancelled() && ! this.loader.hasFailed()) {
          long age = now - this.loader.timestamp;
          // A saved playlist older than the allowed age is not used
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            playlist = null;
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            // The audio service is told before the caller sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException fnfe) {
        playlist = null;
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        playlist = null;
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Lets code outside the service see progress; gives UNKNOWN while nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper w) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = w.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(KEY_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix() {
    return PACKAGE_NAME + ".";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise marks SAVING,
   * writes through a PlaylistLoader wrapping the playlist, and broadcasts PLAYLIST_SAVED or an
   * error.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new PlaylistLoader(playlist);
      if (this.loader != null) {
        try {
          this.loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Status changes go through here so the field, which broadcasts report, and the stored copy,
   * which readStatus returns, stay equal.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    persistStatus(Radio252344_PlaylistManager.KEY_STATUS, status);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent i = new Intent();
    i.setAction(getActionPrefix() + Radio252344_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(Radio252344_PlaylistManager.EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(i);
  }
  
  private void persistStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is stored before the broadcast that
        // follows it is sent.
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the current status field as EXTRA_STATUS, so setStatus must be called first; the
   * filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(getActionPrefix() + Radio252344_PlaylistManager.BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(Radio252344_PlaylistManager.EXTRA_STATUS, status.name());
    if (filename != null) {
      i.putExtra(Radio252344_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      i.putExtra(Radio252344_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(i);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper w) {
    return (readStatus(w) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper w) {
    PlaylistStatus ps = readStatus(w);
    return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper w) {
    PlaylistStatus ps = readStatus(w);
    return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
  }
  
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers rely on this manager, and onHandleIntent only runs after onCreate.
		this.broadcastManager	= LocalBroadcastManager.getInstance(this);
	}
	
	@Override
  public void onDestroy() {
    // A save in progress is left to finish; a running or pending load, and a running or pending
    // expand, are cancelled when the service is destroyed.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.loader != null) {
        if (this.loader.isRunning() || this.loader.isPending()) {
          this.loader.state = LoaderState.CANCELLED;
        }
      }
    }
    if (this.expander != null) {
      if (this.expander.isRunning() || this.expander.isPending()) {
        this.expander.cancel();
      }
    }
    super.onDestroy();
  }
  
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
			  setStatus(PlaylistStatus.LOADING);
			  String filename = intent.getStringExtra(EXTRA_FILENAME);
			  // The one-day default (86400000 ms) applies only when the extra is absent;
			  // createLoadIntent always sends 0.
			  long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			  if (filename == null || "".equals(filename)) {
			    setStatus(PlaylistStatus.ERROR_LOADING);
			    broadcastError(filename, null);
			  } else {
  			  Playlist playlist = loadPlaylist(filename, maxAgeMS);
  			  // Cancellation is checked after the load returns, whether it came from
  			  // onStartCommand, the loader or the expander, and it wins over a loaded playlist,
  			  // which is then dropped.
  			  if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
  			    setStatus(PlaylistStatus.CANCELLED_LOADING);
  			    broadcastError(filename, null);
  			  } else if (playlist == null) {
  	        Intent i = new Intent();
  	        i.setAction(getActionPrefix() + Radio252344_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
  	        i.addCategory(Intent.CATEGORY_DEFAULT);
  	        i.putExtra(Radio252344_PlaylistManager.EXTRA_STATUS, status.name());
  	        i.putExtra(Radio252344_PlaylistManager.EXTRA_FILENAME, filename);
  	        this.broadcastManager.sendBroadcast(i);
  			  } else {
  			    if (playlist != null) {
  			      Intent i = new Intent();
  			      i.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
  			      i.addCategory(Intent.CATEGORY_DEFAULT);
  			      // The current playlist is replaced before the broadcast, so receivers calling
  			      // getCurrentPlaylist get the new one.
  			      setCurrentPlaylist(playlist);
  			      i.putExtra(EXTRA_FILENAME, filename);
  			      i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
  			      this.broadcastManager.sendBroadcast(i);
  			    }
  			  }
			  }
			} else if (ACTION_EXPAND.equals(action)) {
			  setStatus(PlaylistStatus.EXPANDING);
			  // Expansion works on the playlist left by an earlier load or expand; with none it
			  // fails at once.
			  Playlist playlist = getCurrentPlaylist();
			  if (playlist == null) {
			    setStatus(PlaylistStatus.ERROR_EXPANDING);
			    broadcastError(null, null);
			  } else {
	        Playlist expandedPlaylist = null;
	        String playlistId = playlist.id;
	        // Each id names a string array resource; the four arrays are passed together to the
	        // expander.
	        int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // An empty filename turns saving off; a null filename lets the flag through, and
	        // savePlaylist then reports ERROR_SAVING.
	        boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        // Returning here sends only this error broadcast and skips the later cancel check.
	        if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
	        } else if (playlist != null) {
	          Resources res = getResources();
	          if (res != null) {
              this.expander = new PlaylistExpander(playlist.id, playlist.title);
              if (this.expander != null) {
      	        String[] playlistFiles = res.getStringArray(playlistFilesResId);
      	        String[] playlistTitles = res.getStringArray(playlistTitlesResId);
      	        String[] playlistDescriptions = res.getStringArray(playlistDescriptionsResId);
      	        String[] playlistTrackTypes = res.getStringArray(playlistTrackTypesResId);
      	        // Metadata from the source playlist is copied onto the expander so the built
      	        // playlist keeps it.
      	        this.expander.description = playlist.description;
      	        this.expander.author = playlist.author;
      	        this.expander.imageUrl = playlist.imageUrl;
      	        this.expander.link = playlist.link;
      	        expandedPlaylist = this.expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();	              
              }
	          }
  	      }
        	// Not cancelled with a result gives EXPANDED, not cancelled with a null result gives
        	// ERROR_EXPANDING, and a cancelled expander gives CANCELLED_EXPANDING.
        	if ((this.expander == null) || ! this.expander.isCancelled()) {
        	  if (expandedPlaylist != null) {
        	    setStatus(PlaylistStatus.EXPANDED);
              // The audio service is told first, then the current playlist is replaced and
              // PLAYLIST_EXPANDED sent, then the optional save writes that same playlist.
              AudioService.onPlaylistExpanded(expandedPlaylist);
              if (expandedPlaylist != null) {
                Intent i = new Intent();
                i.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(expandedPlaylist);
                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                this.broadcastManager.sendBroadcast(i);
              }
              if (saveAfterExpanding) {
                this.savePlaylist(expandedPlaylist, filename);
              }
            } else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
            }
        	} else {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
        	}
			  }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again and then the final status.
        setStatus(PlaylistStatus.SAVING);
        
        Playlist playlist = getCurrentPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        this.savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Ignore - onStartCommand() handles this
      }
		}
	}
	
	
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
