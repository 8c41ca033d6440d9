/*
 * Runs playlist work on an IntentService worker thread. Load intents read a saved playlist and
 * check its age. Expand intents build a full playlist from four string-array resources, using the
 * current playlist's metadata. Save intents write the current playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static status queries can read it from another component. Results go out as local broadcasts,
 * and a successful load or expand replaces the static currentPlaylist, which expand and save then
 * take as input, so a load must come first. Cancel intents are caught in onStartCommand on the
 * main thread, which flags the running loader or expander instead of waiting in the queue behind
 * it.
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

public class Radio252401_PlaylistManager extends IntentService {
	
	/**
	 * SharedPreferences file holding the status name under STATUS_KEY; setStatus writes it and
	 * getStatus reads it.
	 */
	private static final String PREFS_NAME =
		"com.mivorio.dev542436.app514676.Radio252401.PlaylistManager";
	
	static private final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.extra";
	static private final String BROADCAST_PREFIX = "com.mivorio.dev542436.app514676.Radio252401.PlaylistManager.broadcast";
	static private final String ACTION_PREFIX = "com.mivorio.dev542436.app514676.Radio252401.PlaylistManager.action";
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Shared by every instance: a successful load or expand sets it, and ACTION_EXPAND and
	 * ACTION_SAVE read it as their input playlist.
	 */
	static private Playlist currentPlaylist = null;

	/**
	 * Holds the last status set; broadcastError and the not-loaded broadcast copy its name into
	 * EXTRA_STATUS, and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	
	public static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";

	//if set and true, saving will occur after expanding (destination indicated by EXTRA_FILENAME)
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
	
	/**
	 * Replaced on the worker thread for each expand and cancelled from the main thread, so it is
	 * volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	public static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
	
	/**
	 * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
	 * cancelled while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Radio252401_PlaylistManager() {
        super("Radio252401_PlaylistManager");
    }
	
	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit; without the extra,
	 * onHandleIntent would use its 86400000 ms (24 hour) default.
	 */
	static Intent createLoadIntent(Context context, String filename)	{
		Intent intent = new Intent(ACTION_LOAD, null, context, com.mivorio.dev542436.app514676.Radio252401_PlaylistManager.class);
		intent.putExtra(Radio252401_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio252401_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
		
	/**
	 * Returns the loaded playlist, or null when the loader was cancelled or failed, when the
	 * playlist is stale, or when an exception occurs. Each null case except cancel or failure also
	 * sets a status. Only the FRESH path notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		Playlist playlist = null;
		
		try {
			// The time is taken before load runs, so the time spent loading is not counted in the
			// playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// Status is left as the caller set it (LOADING); the caller decides what to broadcast.
			if (loader.isCancelled() || loader.hasFailed())	playlist = null;
			else {
				//We successfully loaded a playlist.
				//check its age - if it's too old we don't want to use the playlist.
				long playlistAge = now - loader.timestamp;
				// Example: with maxAgeMillis 1000 and a timestamp 1500 ms before now, the age is
				// 1500 and the playlist is STALE. A timestamp later than now gives a negative age,
				// which is also treated as stale.
				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					//The playlist is too old
					playlist = null;
					setStatus(PlaylistStatus.STALE);
				}
				else {
					//The playlist is usable. Return it.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} 
		catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND);}
		catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING);}
		
		return playlist;
	}

	/**
	 * Reads the status from preferences rather than the field, so it works without a reference to
	 * the service. If the key is absent it returns UNKNOWN; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * The returned string is a leading part of ACTION_PREFIX and BROADCAST_PREFIX but not of
	 * EXTRA_PREFIX, which lacks the Radio252401 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev542436.app514676.Radio252401.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)	{currentPlaylist = playlist;}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a loader to save; success gives SAVED and a saved broadcast, and an
	 * IOException gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}			
		setStatus(PlaylistStatus.SAVING);
		
		// Storing the save loader in the field lets onDestroy find it, and onDestroy leaves it
		// running while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set before the preferences, so a broadcast built after this call carries the
	 * same status that getStatus returns.
	 */
	private void setStatus(PlaylistStatus status)	{
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename)	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously on the calling thread, so the status is stored before setStatus
	 * returns; its boolean result is ignored.
	 */
	private void putStatus(String key, PlaylistStatus status)	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, status.name());
		editor.commit();
	}
	
	/**
	 * The status name comes from the field, so callers call setStatus with the error status first,
	 * as every caller here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist;}
	
	static boolean isExpanding(ContextWrapper ctx)	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading, so during an expand both isLoading and isSavingOrExpanding
	 * return true.
	 */
	static boolean isLoading(ContextWrapper ctx)	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onHandleIntent, which uses it, runs only after onCreate.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		//don't cancel saving - even when the activity that started
		//saving is destroyed, we want to try to finish saving (if we are
		//saving), if possible
		if ( status != PlaylistStatus.SAVING && loader != null) {
			// Marks a pending or running load as cancelled by writing its state directly.
			if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}

		super.onDestroy();
	}

	
	/**
	 * IntentService calls this on one worker thread, one intent at a time in arrival order, so an
	 * expand queued after a load sees the currentPlaylist that the load set.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            String filename;
            long maxAgeMillis;
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename is checked, so isLoading reports true for
            	// the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	filename = intent.getStringExtra(EXTRA_FILENAME);
            	// 86400000 ms is 24 hours, used when the intent carries no max age.
            	maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            			86400000L);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else {
                	playlist = loadPlaylist(filename, maxAgeMillis);
                	// A cancelled expander from an earlier expand in this instance also makes this
                	// load end as cancelled.
                	if (cancelled || (loader != null && loader.isCancelled()) || 
                		(expander != null && expander.isCancelled()))		{
                			playlist = null;
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                	else if (playlist != null)	{
                		if (playlist != null) {
                			Intent intentResponse = new Intent();
                			intentResponse.setAction(BROADCAST_PLAYLIST_LOADED);
                			intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
            				// currentPlaylist is set before the broadcast is sent, so receivers
            				// that call getCurrentPlaylist get the new playlist.
            				currentPlaylist = playlist;
                			intentResponse.putExtra(EXTRA_FILENAME, filename);
                			intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                			broadcastManager.sendBroadcast(intentResponse);
                		}
                	}
                	else {
                		// EXTRA_STATUS here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                		// when the loader failed without an exception.
                		Intent intentResponse = new Intent();
                		intentResponse.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                		intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                		intentResponse.putExtra(EXTRA_STATUS, status.name());
                		intentResponse.putExtra(EXTRA_FILENAME, filename);
                		broadcastManager.sendBroadcast(intentResponse);
                	}            		
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	// The intent must carry four string-array resource ids. A missing id gives 0, for
            	// which getStringArray throws Resources.NotFoundException.
            	this.setStatus(PlaylistStatus.EXPANDING);
            	Playlist pl = currentPlaylist;
            	String playlistId = null;
            	if (pl == null) {
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                	this.broadcastError(null, playlistId);
            		return;
            	}
            	else {
            		playlistId = pl.id;
        			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			filename = intent.getStringExtra(Radio252401_PlaylistManager.EXTRA_FILENAME);
        			// Example: an empty filename disables saving, but a missing filename gives
        			// null, which passes this check and then ends in ERROR_SAVING inside
        			// savePlaylist.
        			boolean save = !"".equals(filename) && intent.getBooleanExtra(
        					Radio252401_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
        			if (cancelled)	{
        				playlist = null;
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, pl.id);
                		return;
        			}
        			else if (pl == null)	{
        				playlist = null;
                	}
        			else	{
	        			Resources res = getResources();
	        			if (res == null)	{
	        				playlist = null;
	        			}
	        			else	{
		        			// Kept in the field before expanding, so a cancel arriving on the main
		        			// thread can stop it.
		        			expander = new Playlist.PlaylistExpander(pl.id, pl.title);
		        			if (expander != null)	{
		            			String[] files = res.getStringArray(filesResId);
		            			String[] titles = res.getStringArray(titlesResId);
		            			String[] descriptions = res.getStringArray(descriptionsResId);
		            			String[] tracktypes = res.getStringArray(tracktypesResId);
		            			expander.title = pl.title;
		            			expander.author = pl.author;
		            			expander.description = pl.description;
		            			expander.imageUrl = pl.imageUrl;
		            			
		            			playlist = expander.expand(files, titles, descriptions, tracktypes).build();
		        			}
	        			}
        			}
        			// A cancelled expander skips success and error handling alike and reports
        			// CANCELLED_EXPANDING. On success the expanded playlist replaces
        			// currentPlaylist, and an optional save then runs on the same worker thread,
        			// moving the status on to SAVING and then SAVED or ERROR_SAVING.
        			if (expander == null || !expander.isCancelled())	{
                    	if (playlist == null)	{
	                    	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    	this.broadcastError(null, playlistId);
                    	}
                    	else	{
                    		this.setStatus(PlaylistStatus.EXPANDED);
                    		AudioService.onPlaylistExpanded(playlist);
                    		if (playlist != null) {
                    			Intent intentResponse = new Intent();
                    			intentResponse.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    			intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                				currentPlaylist = playlist;
                    			intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    			broadcastManager.sendBroadcast(intentResponse);
                    		}
                    		if (save)
                    			this.savePlaylist(playlist, filename);
                    	}
        			}
        			else	{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
        			}
        			
            	}

            }
            else if (ACTION_SAVE.equals(action))	{
            	// savePlaylist sets SAVING again; a null currentPlaylist ends in ERROR_SAVING.
            	this.setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))	{
            	//cancelling is handled in onStartCommand
            }
        }
	}

    /**
     * Runs on the main thread as each start request arrives, before the intent is queued, so a
     * cancel reaches the work already running. The cancel intent still goes to super, and
     * onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null)	{
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action))	{
    			cancelled = true;
    			if (loader != null)	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (expander != null) expander.cancel();
    			this.stopSelf();
    		}
    	}
        return super.onStartCommand(intent, flags, startId);
    }
}
