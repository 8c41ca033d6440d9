/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, driven by
 * intents whose actions share the prefixes below. Each step records a PlaylistStatus in the
 * volatile status field and in private SharedPreferences through setStatus, so the static query
 * methods can read it without a service instance. Outcomes go out as local broadcasts (loaded, not
 * loaded, expanded, saved, error). A successful load or expand also replaces the static
 * currentPlaylist, which later expand and save requests work on. Cancel requests are handled in
 * onStartCommand before the intent is queued, so they can flag a loader or expander that a running
 * request is still using.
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

public class Radio252370_PlaylistManager extends IntentService
{
	// Preferences keys
	private static final String PLAYLIST_PREFERENCES_NAME = "com.mivorio.dev542436.app514676.Radio252370.PlaylistManager";
	private static final String PLAYLIST_PREFERENCES_STATUS_KEY = "STATUS";
	
	// Intent actions and extras
	private static final String ACTION_PREFIX					= "com.mivorio.dev542436.app514676.Radio252370.PlaylistManager.action.";
	private static final String EXTRA_PREFIX					= "com.mivorio.dev542436.app514676.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD						= ACTION_PREFIX + "LOAD";
	private static final String ACTION_CANCEL					= ACTION_PREFIX + "CANCEL";
	private static final String ACTION_EXPAND					= ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE						= ACTION_PREFIX + "SAVE";
	
	private static final String EXTRA_FILENAME					= EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID				= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID				= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID		= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS			= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS					= EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID				= EXTRA_PREFIX + "PLAYLIST_ID";	
	
	// Notify broadcasts to anyone interested
	private static final String BROADCAST_PREFIX				= "com.mivorio.dev542436.app514676.Radio252370.PlaylistManager.broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED		= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED		= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED		= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR					= BROADCAST_PREFIX + "ERROR";
	
	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, used only when a load intent carries no
	 * max-age extra.
	 */
	private static final long 	DEFAULT_MAX_AGE_MILLISECS		= 1000L * 60L * 60L * 24L;
	
	/**
	 * Static, so it outlives service instances; set by broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist, and read by the expand and save requests.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set from onStartCommand and read by onHandleIntent on the worker thread, hence volatile;
	 * this class only ever sets it to true.
	 */
	volatile private boolean cancelled;
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy to cancel work in
	 * progress, hence volatile.
	 */
	volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistExpander expander;
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Intent createLoadIntent(Context context, String file)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio252370_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, file);
		// A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
				
		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null when it is stale, missing, unreadable, cancelled or
	 * failed; every case but cancel and failure sets its own status.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMilliSecs)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			long 	started = System.currentTimeMillis();
			boolean isOld, doRead;
			
			try
			{
				loader.load(this, file);
				
				// A cancelled or failed loader sets no status here and returns null, leaving
				// LOADING for onHandleIntent to replace.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Age is the time since the loader's stored timestamp; a negative age, meaning
					// a timestamp in the future, counts as old.
					long age = started - loader.timestamp;
					
					// Example: with maxAge 86,400,000 and age 90,000,000, isOld is true and doRead
					// false, so the result is null with status STALE; with maxAge 0, doRead is
					// always true.
					isOld = age < 0 || age > maxAgeMilliSecs;
					
					// Only a positive max age rejects an old playlist
					doRead = maxAgeMilliSecs > 0 && isOld ? false : true;
					
					if (doRead)
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the new playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException one because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		return result;
	}
	
    public Radio252370_PlaylistManager()
    {
        super("Radio252370_PlaylistManager");
    }

    @Override
	public void onCreate()
    {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy()
	{
		// A save also keeps its loader in this field, so the loader is left alone while status is
		// SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the calling thread before super queues the intent; a cancel intent is still queued
	 * and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one queued intent at a time.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String file = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	
            	Playlist playlist = null;
            	
            	// A null or empty filename skips loading and sends an error without a playlist id.
            	if (file == null || "".equals(file))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(file, null);
            	}
            	else            	
            	{
            		playlist = loadPlaylist(file, maxAge);
            		// Cancellation is checked before the result, so a cancelled request reports
            		// CANCELLED_LOADING even if a playlist was read.
            		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            		{
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
    	            	broadcastError(file, null);
            		}
            		else if (playlist != null)
            		{
            			broadcastPlaylistLoaded(playlist, file);
            		}
            		else
            		{
            			broadcastPlaylistNotLoaded(file);
            		}
            	}
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	// A local copy keeps the whole expand working on one playlist even if the static
            	// field changes meanwhile.
            	final Playlist current = currentPlaylist;
            	String playlistId = null;
            	Playlist expanded = null;
            	
            	if (current != null)
            	{
        			playlistId = current.id;
        			
            		// All four array ids must be supplied; each defaults to 0 when the extra is
            		// absent.
            		final int filesResId		= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId		= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionResId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int typesResId		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		
            		final String file 	= intent.getStringExtra(EXTRA_FILENAME);
            		// Saving needs both the flag and a non-empty name; a missing name with the
            		// flag set passes here and savePlaylist then reports ERROR_SAVING.
            		final boolean save	= "".equals(file) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		
                	// Cancelling before the expander is built returns at once, skipping the result
                	// handling below.
                	if (cancelled)
                	{
                		playlistId = current.id;
                		
                		expanded = null;
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, current.id);
                		return;
                	}
                	else if (current != null)
                	{
                		Resources resources = getResources();
                		
                		if (resources != null)
                		{
                     		expander = new Playlist.PlaylistExpander(current.id, current.title);
                    		
                    		if (expander != null)
                    		{
                        		// The four arrays are read from resources and passed to expand in
                        		// this order.
                        		final String[] files 			= resources.getStringArray(filesResId);
                        		final String[] titles 			= resources.getStringArray(titlesResId);
                        		final String[] descriptions		= resources.getStringArray(descriptionResId);
                        		final String[] types 			= resources.getStringArray(typesResId);
            	            	
                        		
                    			expanded = expander.expand(files, titles, descriptions, types)
                    						.build();
                    		}
                    	}
            		}            	
                	
                	// Outcomes are checked in order: cancellation, then a null result, then
                	// success.
                	if (expander != null && expander.isCancelled())
                	{
                		expanded = null;
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                	}
                	else if (expanded == null)
            		{
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
            		}
                	else 
                	{
                		setStatus(PlaylistStatus.EXPANDED);
                		
                		AudioService.onPlaylistExpanded(expanded);
                		
                		broadcastPlaylistExpanded(expanded);
                		
                		if (save)
                		{
                			// The expanded playlist is passed directly, and
                			// broadcastPlaylistExpanded has already made it currentPlaylist.
                			savePlaylist(expanded, file);
                		}
            		}
            	}
            	else
            	{
            		// With no current playlist there is nothing to expand, so the error carries
            		// neither a file nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds now; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

	/**
	 * Receivers tell which stage failed from the status name; file and id are added only when
	 * known.
	 */
	private void broadcastError(String file, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (file != null)
		{
			intent.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);		
	}

	/**
	 * commit writes synchronously, so a receiver calling getStatus after the following broadcast
	 * reads the new value.
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}		
	}

	/**
	 * The field feeds the outgoing broadcasts, while the stored copy serves the static queries.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus(PLAYLIST_PREFERENCES_STATUS_KEY, newStatus);
	}

	/**
	 * Replaces the loader field with a saving loader, which onDestroy leaves running while status
	 * is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String file)
	{
		if (playlist == null || file == null || "".equals(file))
		{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(file, null);
		}
		else
		{
    		setStatus(PlaylistStatus.SAVING);
    		
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null)
    		{
        		return;
    		}
    		
			try
			{
				loader.save(this, file);
	            
        		setStatus(PlaylistStatus.SAVED);
        		
	            broadcastPlaylistSaved(file);
			} catch (IOException e)
			{
				e.printStackTrace();
				
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(file, null);
			}
		}
	}

	private void broadcastPlaylistSaved(String file)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, file);
		
		broadcastManager.sendBroadcast(intent);
	}	
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
    		final Intent intent = new Intent();
    		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
	
    		// currentPlaylist is updated before the broadcast, so receivers calling
    		// getCurrentPlaylist see the expanded playlist.
    		currentPlaylist = playlist;
    		
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		
    		broadcastManager.sendBroadcast(intent);
		}
	}

	
	private void broadcastPlaylistLoaded(Playlist playlist, String file)
	{
		if (playlist != null)
		{
    		final Intent intent = new Intent();
    		intent.setAction(BROADCAST_PLAYLIST_LOADED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
	
    		// As with expansion, currentPlaylist changes before receivers are told.
    		currentPlaylist = playlist;
    		
    		intent.putExtra(EXTRA_FILENAME, file);
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		
    		broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String file)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
		// ERROR_LOADING, or still LOADING after a cancelled or failed loader.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, file);
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * These queries read the stored status, not the field, so they work from any component holding
	 * a context.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING ? true : false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{		
		final PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
				? true
				: false;
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{		
		final PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
				? true
				: false;
	}

	static void	setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; the stored string is always written by
	 * setStatus with name(), so valueOf can map it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(PLAYLIST_PREFERENCES_STATUS_KEY))
			{
				result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}

	static Playlist getCurrentPlaylist()
	{		
		return currentPlaylist;
	}

	/**
	 * Matches the start of ACTION_PREFIX and BROADCAST_PREFIX.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev542436.app514676.Radio252370.PlaylistManager.";
	}
}
