/*
 * Background service that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports each outcome as a local broadcast. onHandleIntent picks a branch by intent
 * action. Each step records a PlaylistStatus both in a field and in private shared preferences, so
 * other components can query progress through readStatus and its helpers without binding. The
 * loaded or expanded playlist is kept in the static currentPlaylist, which the expand and save
 * actions take as input, so a load or setCurrentPlaylist must come first. Cancel requests are
 * intercepted in onStartCommand before queuing, which marks the cancelled flag, the loader and the
 * expander.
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

public class Radio252354_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which IntentService destroys once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced on every load or save, so onStartCommand and onDestroy act on whichever loader is
	 * newest.
	 */
	private volatile Playlist.PlaylistLoader   loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so every later request handled by this
	 * instance is treated as cancelled.
	 */
	private volatile boolean          cancelled;
	
	/**
	 * A static method, so the static action and broadcast names below can be built from it during
	 * class initialisation.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev542436.app514676.Radio252354.PlaylistManager.";
	}	
	
	private static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR               = getActionPrefix() + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME                     = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS            = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";		
	private static final String EXTRA_SAVE_AFTER_EXPANDING         = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID                 = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID           = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID                = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID          = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_ID                  = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS                       = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";	

	
	public Radio252354_PlaylistManager() {
		super("Radio252354_PlaylistManager");
	}
	
	/**
	 * A max age of 0 disables the age check in loadPlaylist, so load intents built here accept a
	 * saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio252354_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, stale, cancelled or failed, and the status field then
	 * explains which. A loader failure without an exception leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before the load, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAgeMilliSecs = now - loader.timestamp; 
					// Example: with the 24-hour default of 86,400,000 ms and a timestamp 25 hours
					// old, the age is 90,000,000 ms, so the status becomes STALE and null is
					// returned. A negative age, from a timestamp in the future, also counts as
					// stale unless the check is disabled.
					if (maxAgeMilliSecs <= 0 || (playlistAgeMilliSecs >= 0 && playlistAgeMilliSecs <= maxAgeMilliSecs)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent broadcasts it or
						// stores it in currentPlaylist.
						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND without a stack trace, unlike other I/O
				// errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name as storeStatus. Otherwise the status always reads as
		// UNKNOWN. valueOf throws if a stored name matches no enum constant.
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252354.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev542436.app514676.Radio252354.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows, and a receiver calling readStatus sees it.
				editor.commit();
			}
		}
	}
		
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. Only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
			
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }    
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Stop the loader unless a save is in progress
	    	if (loader != null && (loader.isRunning() || loader.isPending())) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
		}
		
    	// The expander is cancelled whatever the status, including while saving.
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    		expander.cancel();
				
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        Playlist playlist = null;

	    	String action = intent.getAction();
	    	if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING); 
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);				
				// The 24-hour default applies only when the extra is absent. createLoadIntent
				// always sets it to 0.
				int hours  = 24; // Unless the intent says otherwise, a playlist is "fresh" if it was downloaded within the last 24 hours
				int minutes = 0;
				int seconds = 0;
				// The product is computed in int before widening: 24 hours gives 86,400,000, and
				// int range holds up to about 596 hours.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * hours * 1000 + 60 * minutes * 1000 + seconds * 1000);
				if (filename == null || "".equals(filename))
					setStatus(PlaylistStatus.ERROR_LOADING);
				else {					
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after the load whatever its result. A cancelled load
					// gets CANCELLED_LOADING and falls through to the error broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
						setStatus(PlaylistStatus.CANCELLED_LOADING);
					else {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only when a playlist actually loaded. A
							// failed load keeps the previous one.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);	
							broadcastManager.sendBroadcast(loadedIntent);
						}
						else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name lets receivers tell NOT_FOUND, STALE, ERROR_LOADING
							// or a lingering LOADING apart.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());	
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					
						return;
					}
				}
				// Reached only for an empty or null filename or a cancelled load.
				broadcastError(filename, null);
	    	}
	    	else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		
	    		// Expansion always starts from the static currentPlaylist. If none is set,
	    		// ERROR_EXPANDING is broadcast with neither filename nor id.
	    		Playlist sourcePlaylist = currentPlaylist;
	    		if (sourcePlaylist != null) {
	    			String sourcePlaylistId = sourcePlaylist.id;
	    			
	    			// Each array id defaults to 0, which is never a valid resource id, so
	    			// getStringArray throws unless the caller supplies all four.
	    			int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String filename       = intent.getStringExtra(EXTRA_FILENAME);
	    			// A null filename passes the empty check, so with the flag set savePlaylist
	    			// still runs and reports ERROR_SAVING.
	    			boolean saveAfterExpansion = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	    			
	    			// Skip the expansion if the user has cancelled
	    			if (cancelled) {
	    				playlist = null;
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, sourcePlaylist.id);
    					return;
	    			}
	    			// If we have a playlist and a Resources then try to expand the playlist
	    			else if (sourcePlaylist != null) {
	    				Resources resources = getResources();
	    				if (resources != null) {
	    					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
	    					if (expander != null) {
	    						String[] files        = resources.getStringArray(filesResId);
	    						String[] titles       = resources.getStringArray(titlesResId);
	    						String[] descriptions = resources.getStringArray(descriptionsResId);
	    						String[] trackTypes   = resources.getStringArray(trackTypesResId);
	    						// A local reference keeps this expansion on one object even if the
	    						// volatile field is reassigned.
	    						Playlist.PlaylistExpander currentExpander = expander;
	    						currentExpander.author     = sourcePlaylist.author;
	    						currentExpander.category   = sourcePlaylist.category;
	    						currentExpander.imageUrl      = sourcePlaylist.imageUrl;
	    						playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
	    					}
 						}
	    			}

					// Cancellation is checked before the result, so a playlist from a cancelled
					// expansion is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);						
						// AudioService receives the expanded playlist. currentPlaylist switches to
						// it just below.
						AudioService.onPlaylistExpanded(playlist);

						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The broadcast carries only the id. Receivers get the playlist itself
						// from getCurrentPlaylist, which is why it is set before sending.
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);	
						broadcastManager.sendBroadcast(expandedIntent);

						// If saving the expanded playlist has been selected, then save it
						if (saveAfterExpansion)
							savePlaylist(playlist, filename);
						return;							
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
	    		}
    			else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
	    	}
	    	else if (ACTION_SAVE.equals(action)) {
	    		// savePlaylist sets SAVING again itself. Setting it here makes the status visible
	    		// before the filename is even read.
	    		setStatus(PlaylistStatus.SAVING);
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		savePlaylist(currentPlaylist, filename);
	    	}
	    	else if (ACTION_CANCEL.equals(action)) {
	    		// Cancelling is handled in onStartCommand
	    	}
		}
	}

	/**
	 * Carries whatever status was set last, so callers must set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is busy. The cancel intent is still passed on and then ignored by
	 * onHandleIntent.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {  
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// Tell the loader to stop; it may be loading or saving
				if (loader != null)
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					
				// Tell the expander to stop
		    	if (expander != null)
		    		expander.cancel();
		    	
		    	// Stopping the service leads to onDestroy, which cancels the loader and expander
		    	// again if they are still pending or running.
		    	stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
 	}
}
