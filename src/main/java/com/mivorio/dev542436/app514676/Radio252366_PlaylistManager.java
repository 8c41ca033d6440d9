/*
 * Runs playlist loading, expansion and saving one request at a time on the background worker
 * thread of an IntentService, selected by the intent's action string. Every step records its
 * status twice: in the volatile field used for outgoing broadcasts, and in private
 * SharedPreferences under "STATUS", so the static query methods can read it from other components.
 * The static currentPlaylist links the actions: LOAD sets it, EXPAND reads it and replaces it with
 * the expanded result, and SAVE writes it. Results go out as local broadcasts and AudioService
 * callbacks. CANCEL is acted on in onStartCommand on the main thread, before its intent is queued.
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
 * Service to load, expand and save playlists.
 * 
 */
public class Radio252366_PlaylistManager extends IntentService
{
	/** @see android.app.IntentService#IntentService(String) */
	public Radio252366_PlaylistManager() {
		// IntentService uses this string to name its worker thread.
		super("Radio252366_PlaylistManager");
	}
	
	/**
	 * Create an intent to load a saved playlist.
	 * 
	 * @param context
	 * @param filename name of file to load
	 * @return intent to be passed to {@link Context#startService(Intent)}
	 */
	static Intent createLoadIntent(
			Context context,
			String filename) {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252366.PlaylistManager.action.LOAD", null, context, Radio252366_PlaylistManager.class);
		// The extra key must match the one onHandleIntent reads for LOAD; this key uses a
		// different prefix from the action string.
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
		// a max age of 0 disables the staleness check
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;		
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, or the file is missing or
	 * unreadable. Each case except cancel and failure sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Kept in the volatile field so onStartCommand and onDestroy, running on the main thread,
		// can mark this loader cancelled while the load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		
		try {
			long loadedAt = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled or failed load returns null without changing status, leaving LOADING;
			// onHandleIntent then tells a cancel apart by asking the loader.
			if (loader.isCancelled() || loader.hasFailed()) return playlist;
			// Age is measured from when loading started, e.g. loadedAt 200,000,000 minus a
			// timestamp of 100,000,000 gives 100,000,000 ms, which exceeds the one-day default of
			// 86,400,000, so the playlist is STALE. A negative age (timestamp in the future) also
			// counts as stale.
			long ageMillisecs = loadedAt - loader.timestamp;
			// check that the playlist isn't stale
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.getPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist on the worker thread, before onHandleIntent sends
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException ex) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to be
			// reported as NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);;
		} catch(IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	// load status			
	/**
	 * Get the status of the playlist manager.
	 * @param context
	 * @return the status value
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the status persisted by putStatus, falling back to UNKNOWN when the preferences or
		// the key are missing. valueOf maps the stored enum name back to its constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252366.PlaylistManager", Context.MODE_PRIVATE);
		if (sp == null) return status;
		if (sp.contains("STATUS")) {
			String value = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(value);
		}
		return status;
	}
	
	/**
	 * Get the playlist manager's name prefix.
	 * @return the prefix string
	 */
	public static String getPrefix() {
		// The prefix, ending in a dot, begins every action and broadcast string this service uses.
		return "com.mivorio.dev542436.app514676.Radio252366.PlaylistManager.";
	}
	
	
	

	/**
	 * Set in onCreate, which runs before any onHandleIntent, so the broadcast helpers can use it
	 * without a null check.
	 */
	private LocalBroadcastManager broadcastManager;
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
	/**
	 * Static, so it outlives each service instance and is shared with any caller in the same
	 * process.
	 */
	private static Playlist currentPlaylist;
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once, with ERROR_SAVING and an
		// ERROR broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);;
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the loader running so a save is not cut
		// off.
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a cancel arriving now reaches this save loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);;
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev542436.app514676.Radio252366.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);		
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev542436.app514676.Radio252366.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which step failed. Filename and playlist id are
		// added only when non-null.
		broadcast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename); 
		if (playlistId != null) broadcast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);		
	}

	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Updates the field and the preferences together. commit() is synchronous, so the status is
	 * stored before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);			
	}
	private void putStatus(String key, PlaylistStatus value) {
    	SharedPreferences sp = getSharedPreferences("com.mivorio.dev542436.app514676.Radio252366.PlaylistManager", Context.MODE_PRIVATE);
    	if (sp == null) return;
    	SharedPreferences.Editor editor = sp.edit();
    	if (editor != null) {	    	
	    	editor.putString(key, value.name());
	    	editor.commit();    	
    	}
    }

	/** @see IntentService#onCreate() */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/** 
	 * Called when service is no longer needed.
	 * @see android.app.Service#onDestroy() 
	 */
	@Override
	public void onDestroy() {
		// interrupt ongoing operations, except saving
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent can be redelivered after a restart; with no action, there is nothing to
		// do.
		if (intent == null) return;
		final String action = intent.getAction();

		// load playlist
		if ("com.mivorio.dev542436.app514676.Radio252366.PlaylistManager.action.LOAD".equals(action)) {
    		// LOADING is stored before validation, so isLoadingOrExpanding reports true as soon as
    		// work starts.
    		setStatus(PlaylistStatus.LOADING);
    		
    		String filename = intent.getStringExtra(
    				"com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
    		// Without the extra, the maximum age defaults to one day: 1000 × 60 × 60 × 24 =
    		// 86,400,000 ms. createLoadIntent passes 0 to turn the check off.
    		long maxAgeMillisecs = intent.getLongExtra(
    				"com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS",
    				1000L * 60 * 60 * 24);
    		if (filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		
    		Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// The cancel check runs after loading, since CANCEL may arrive on the main thread
			// while loadPlaylist is running.
			if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(filename, null);
	    		return;
			}
			// The status sent here (STALE, NOT_FOUND, ERROR_LOADING or LOADING) explains why no
			// playlist was produced.
			if (loadedPlaylist == null) {
	    		Intent broadcast = new Intent();
	    		broadcast.setAction("com.mivorio.dev542436.app514676.Radio252366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
	    		broadcast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
	    		broadcastManager.sendBroadcast(broadcast);
	    		return;
			}
			// successful: update current playlist and notify listeners
			if (loadedPlaylist != null) {
	    		Intent broadcast = new Intent();
	    		broadcast.setAction("com.mivorio.dev542436.app514676.Radio252366.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		// currentPlaylist is assigned before the broadcast, so receivers that call
	    		// getCurrentPlaylist see the new playlist.
	    		currentPlaylist = loadedPlaylist;
	    		broadcast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
	    		broadcast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
	    		broadcastManager.sendBroadcast(broadcast);
			}
			return;
		} 
		
		// expand current playlist
		if ("com.mivorio.dev542436.app514676.Radio252366.PlaylistManager.action.EXPAND".equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		// Taking a local copy keeps the source fixed even if setCurrentPlaylist runs during
    		// expansion.
    		Playlist expandMe = currentPlaylist;
    		if (expandMe == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
    		final String playlistId = expandMe.id;
    		
    		// Each resource id defaults to 0 when absent. All four are passed straight to
    		// getStringArray, so callers must supply valid array ids.
    		final int sourcePlaylistFilesResId = 
    				intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", 0);
    		final int sourcePlaylistTitlesResId = 
    				intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", 0);
    		final int sourcePlaylistDescriptionsResId = 
    				intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    		final int sourcePlaylistTrackTypesResId = 
    				intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    		
    		// save the expanded playlist only if requested
    		String filename = 
    				intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
    		// An empty filename disables saving. A null filename passes this test, but
    		// savePlaylist then rejects it with ERROR_SAVING.
    		boolean savePlaylistAfterExpanding =
    				! "".equals(filename) &&
    				intent.getBooleanExtra(
    						"com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
    							false); 
	    		
    		
    		
    		Playlist newPlaylist = null;
    		
			// check for interruption
			if (cancelled) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistId);
	    		return;
			} else if (expandMe != null) {
	    		Resources resources = getResources();
		    	if (resources != null) {
		    		// Stored in the field so onStartCommand can cancel it while it runs. The
		    		// source playlist's metadata is copied onto the expander before expanding.
		    		expander = new Playlist.PlaylistExpander(expandMe.id, expandMe.title);
		    		if (expander != null) {
		    			expander.description = expandMe.description;
		    			expander.imageUrl = expandMe.imageUrl;
		    			expander.author = expandMe.author;
		    			expander.category = expandMe.category;
		    			// The four arrays are handed to the expander as files, titles,
		    			// descriptions and track types, in that order.
		    			newPlaylist = expander.expand(resources.getStringArray(sourcePlaylistFilesResId),
		    					resources.getStringArray(sourcePlaylistTitlesResId), 
		    					resources.getStringArray(sourcePlaylistDescriptionsResId), 
		    					resources.getStringArray(sourcePlaylistTrackTypesResId))
		    					.build();
		    		}
		    	}
			}
			// Checks for a cancel during expansion; the result is discarded even if build()
			// returned a playlist.
			if (expander != null && expander.isCancelled()) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistId);
				return;
			}
			
			// success
			if (newPlaylist != null) {
	    		// EXPANDED is set first; an optional save afterwards overwrites it with SAVING,
	    		// then SAVED or ERROR_SAVING.
	    		setStatus(PlaylistStatus.EXPANDED);
	    		
				AudioService.onPlaylistExpanded(newPlaylist);
				
				// update current playlist and broadcast notification
				if (newPlaylist != null) {
		    		Intent broadcast = new Intent();
		    		broadcast.setAction("com.mivorio.dev542436.app514676.Radio252366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		// The expanded playlist replaces the source as currentPlaylist before
		    		// listeners are notified.
		    		currentPlaylist = newPlaylist;
		    		broadcast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
		    		broadcastManager.sendBroadcast(broadcast);
				}

				// if requested, save 
				if (savePlaylistAfterExpanding) savePlaylist(newPlaylist, filename);
			} else {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, playlistId);
	    		return;
			}
			return;
		}
		
		// save current playlist
		if ("com.mivorio.dev542436.app514676.Radio252366.PlaylistManager.action.SAVE".equals(action)) {
    		// savePlaylist sets SAVING again or replaces it with ERROR_SAVING, so the stored
    		// status always ends on a save result.
    		setStatus(PlaylistStatus.SAVING);
    		savePlaylist(currentPlaylist, intent.getStringExtra(
    				"com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME"));
			return;
		}
		
		// cancel operation (handled in onStartCommand)
		if ("com.mivorio.dev542436.app514676.Radio252366.PlaylistManager.action.CANCEL".equals(action)) { return;}
	}	
	
	/**
	 * All three query methods read the persisted status, so they work from any component with a
	 * context. They report the last value written, which remains after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == 
    			PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = 
    			getStatus(context);
    	return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = 
    			getStatus(context);
    	return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives. A CANCEL therefore takes
		// effect at once instead of waiting behind the intent being handled. Its queued copy later
		// reaches onHandleIntent and does nothing.
		if (intent != null && 
				"com.mivorio.dev542436.app514676.Radio252366.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf leads to onDestroy, which repeats the cancellation for any loader or
			// expander still active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
