/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, choosing the job
 * by the intent's action. Each job records its progress as a PlaylistStatus, both in a field and
 * in shared preferences, so the static readStatus helpers can report it to other components
 * without a service instance. The result of a load or expand is held in the static
 * currentPlaylist, which a save writes to a file. Outcomes go out as local broadcasts carrying the
 * filename, playlist id or status name, and a cancel intent is acted on in onStartCommand by
 * flagging the running loader or expander.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252412_PlaylistManager extends IntentService {
	
	// Constants
	private static String ACTIONPREFIX = "com.mivorio.dev542436.app514676.Radio252412.PlaylistManager.";
	private static String EXTRAPREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.";
	
	/**
	 * Preferences file that holds the persisted status; readStatus opens the same name as a
	 * literal, so the two strings must stay equal.
	 */
	private static String STATUSPREFS = "com.mivorio.dev542436.app514676.Radio252412.PlaylistManager";
	private static String STATUSPREFSSTATUS = "STATUS";
	
	/**
	 * All action names share ACTIONPREFIX, which getActionPrefix exposes so callers can build or
	 * match them.
	 */
	private static String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";
	private static String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";
	private static String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";
	private static String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";
	
	private static String EXTRA_FILENAME = EXTRAPREFIX + "extra.FILENAME";
	private static String EXTRA_PLAYLIST_ID = EXTRAPREFIX + "extra.PLAYLIST_ID";
	private static String EXTRA_TITLES_RES_ID = EXTRAPREFIX + "extra.TITLES_RES_ID";
	private static String EXTRA_FILES_RES_ID = EXTRAPREFIX + "extra.FILES_RES_ID";
	private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRAPREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static String EXTRA_TRACK_TYPES_RES_ID = EXTRAPREFIX + "extra.TRACK_TYPES_RES_ID";
	private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRAPREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static String EXTRA_MAX_AGE_MILLISECS = EXTRAPREFIX + "extra.MAX_AGE_MILLISECS";
	private static String EXTRA_STATUS = EXTRAPREFIX + "extra.STATUS";
	
	/**
	 * Result actions are sent through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	private static String BROADCAST_PLAYLIST_LOADED = ACTIONPREFIX + "broadcast.PLAYLIST_LOADED";
	private static String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static String BROADCAST_PLAYLIST_EXPANDED = ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static String BROADCAST_PLAYLIST_SAVED = ACTIONPREFIX + "broadcast.PLAYLIST_SAVED";
	private static String BROADCAST_ERROR = ACTIONPREFIX + "broadcast.ERROR";
	
	
	// Instance variables
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so the send calls below never
	 * see it unset.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	
	
	// Class variables
	
	private static Playlist currentPlaylist;
	
	// Workers
	private volatile PlaylistExpander expander;
	/**
	 * Replaced by every load and every save, so it refers to the most recent job of either kind.
	 */
	private volatile PlaylistLoader loader;
	
	
	
	// Constructor
    // Used to name the worker thread, important only for debugging.
    public Radio252412_PlaylistManager() {
        super("Radio252412_PlaylistManager");
    }
    
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Obtain a LocalBroadcastManager which can be used to broadcast intents local to our 
		// application.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
	public void onDestroy() {
    	// Cancel the Expander or Loader
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		// A loader is left alone while status is SAVING, so an in-progress save is not cut
    		// off; only a pending or running load is marked cancelled.
    		loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
    	
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    
	// Invoked on the worker thread on receipt of each new Intent.
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent has no action to dispatch, so nothing is done.
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			Playlist result = null;

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day (24 * 60 * 60 * 1000 = 86,400,000 ms) when the sender gives no
			// maximum age.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			
			if (filename != null && !"".equals(filename)) {
				// Load the playlist
				result = loadPlaylist(filename, maxAge);
			} else {
				// A null or empty filename fails at once; with a null filename the error broadcast
				// carries only the status.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}				

			// Bail if cancelled
			if (cancelled == true || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// Catches a cancel from onStartCommand as well as a loader or expander that marked
				// itself cancelled, and discards any loaded result.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Got a playlist back from the loader
			if (result != null) {
				// Report successful load
				if (result != null) {					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored before the broadcast goes out, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = result;
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING if the loader failed or was cancelled without
				// throwing.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Read once into a local, so a setCurrentPlaylist call during expansion does not
			// change which playlist is expanded.
			Playlist current = currentPlaylist;
			String pid = null;
			Playlist expanded = null;
    		int filesId = 0;
    		int titlesId = 0;
    		int descsId = 0;
    		int typesId = 0;
    		String filename = "";
    		boolean saveIt = false;
			
    		if (current != null) {
    			pid = current.id;
    			
	    		filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    		filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// An empty filename turns saving off; a null filename still reads the save flag,
	    		// and savePlaylist then rejects it with ERROR_SAVING.
	    		if ("".equals(filename)) {
	    			saveIt = false;
	    		} else {
	    			saveIt = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    		}
    		} else {
    			// Expansion needs a playlist already loaded into currentPlaylist.
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
    		}
    		
    		// A cancel that arrived before expansion started stops the job here.
    		if (cancelled == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			}
			else if (current != null) {
				Resources res = getResources();
    			if (res != null) {
		            expander = new PlaylistExpander(current.id, current.title);
		            if (expander != null) {
		            	// All four resource ids must name string arrays; getStringArray throws
		            	// Resources.NotFoundException for any id that does not, including the
		            	// default 0.
		            	final String[] files = res.getStringArray(filesId);
			    		final String[] titles = res.getStringArray(titlesId);
			    		final String[] descs = res.getStringArray(descsId);
			    		final String[] types = res.getStringArray(typesId);
		
			    		// Header fields are copied so the expanded playlist keeps the source's
			    		// author, image and description.
			    		expander.author = current.author;
			    		expander.imageUrl = current.imageUrl;
			    		expander.description = current.description;
    		
		
			    		// Expand the playlist
			    		expanded = expander.expand(files, titles, descs, types).build();
		            }
    			}
			}
			
			// Bail if cancelled
			if ((expander != null) && (expander.isCancelled() == true)) {				
				// The expander was cancelled while expand was running, so its partial result is
				// dropped.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pid);
				return;
			}
			
			// Got an expanded playlist back from the expander
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is passed the expanded playlist, before currentPlaylist is
				// replaced.
				AudioService.onPlaylistExpanded(expanded);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				currentPlaylist = expanded;					
								
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				
				broadcastManager.sendBroadcast(broadcastIntent);
				
				// The save runs inline on the same worker thread, so status goes EXPANDED, then
				// SAVING, then SAVED or ERROR_SAVING.
				if (saveIt == true) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, pid);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever currentPlaylist holds now; if none is loaded, savePlaylist reports
			// ERROR_SAVING.
			Playlist current = currentPlaylist;
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		
    		savePlaylist(current, filename);
		}
		
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread as each intent arrives, before it is
				// queued, so a cancel reaches the job already running instead of waiting behind
				// it.
				cancelled = true;
				
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;					
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service triggers onDestroy, which cancels any loader or expander
				// again.
				stopSelf();
			}
		}
		
		// The superclass queues every intent, a cancel included, so onHandleIntent also receives
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	// Static methods
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	
	/**
	 * Reads the persisted value rather than the field, and returns UNKNOWN when no status has been
	 * stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = 
				context.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252412.PlaylistManager", Context.MODE_PRIVATE);
		
		if (settings != null) {
			if (settings.contains(STATUSPREFSSTATUS) == true) {
				// valueOf needs a stored string that is a constant name; setStatus only ever
				// stores name() values.
				status = PlaylistStatus.valueOf(settings.getString(STATUSPREFSSTATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
				
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	// Private instance methods
	
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set before persisting, so a broadcast built right after reports the new
		// status; commit writes synchronously, so readStatus sees it once this returns.
		status = newStatus;
		saveStatus(STATUSPREFSSTATUS, newStatus);			
	}
	
	private void saveStatus(String statusKey, PlaylistStatus statusValue) {
		SharedPreferences settings = getSharedPreferences(STATUSPREFS, Context.MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(statusKey, statusValue.name());
				settingsEditor.commit();
			}
		}		
	}
	
	/**
	 * A maximum age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = 
				new Intent(ACTION_LOAD, 
									null, 
									context, 
									Radio252412_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	
	/**
	 * Load playlist if the one on disk is newer than maxAge milliseconds old.
	 * A maxAge of zero or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null unless the file was read, not cancelled, and young enough; the status
		// records which case occurred.
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				// Read the playlist file
				loader.load(this, filename);

				// A cancelled or failed load skips the age check and returns null, leaving status
				// at LOADING.
				if (loader.isCancelled() == false && loader.hasFailed() == false) {
					// Get the track file's age as milliseconds old
					long age = now - loader.timestamp;
	
					// For example, now 1,000,000 and timestamp 400,000 give age 600,000: with
					// maxAge 86,400,000 it is FRESH, with maxAge 500,000 it is STALE; a negative
					// age (timestamp in the future) is STALE unless maxAge is 0 or less.
					if (maxAge <= 0 || ((age >= 0) && (age <= maxAge))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Force the AudioService to use the updated playlist
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	
	private void savePlaylist(Playlist toSave, String filename) {
		// Starts as an error; only a save that returns without throwing clears it.
		boolean errorSaving = true;
		
		if (toSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
		
			// The loader field now holds the saving loader, which onDestroy leaves running while
			// status is SAVING.
			loader = new PlaylistLoader(toSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
						
					setStatus(PlaylistStatus.SAVED);					
					errorSaving = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
				
		// Either report an error or tell the caller that it was saved
		if (errorSaving == true) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}


	/**
	 * Sends the current status field, so callers set the status before calling; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String pid) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (pid != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pid);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);

	}
	
	public static String getActionPrefix() {
		return ACTIONPREFIX;
	}
		
}
