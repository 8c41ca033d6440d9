/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a playlist file
 * through a PlaylistLoader, an expand intent builds a full playlist from string-array resources
 * with a PlaylistExpander, and a save intent writes the current playlist to a file. Each outcome
 * is reported as a local broadcast for loaded, not loaded, expanded, saved or error. The current
 * playlist sits in a static field that outlives service instances and is replaced on each
 * successful load or expand. Every status change is also stored in private SharedPreferences, so
 * the static helpers can check progress without a running instance. Cancel intents are caught in
 * onStartCommand on the main thread, so they reach work already in progress through the volatile
 * fields.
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

public class Radio252433_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate and used for every broadcast, so all results stay inside the app process.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent replaces it on the worker thread, once for each load and once for each save.
	 */
	private volatile Playlist.PlaylistLoader loader;
			
	/**
	 * Only ever set to true, so once a cancel arrives, later load and expand intents handled by
	 * the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist from a load is still there for a later expand or save intent after
	 * this instance is destroyed.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status written to preferences; the error and not-loaded
	 * broadcasts read it, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static final String ACTION_PREFIX = 
			"com.mivorio.dev542436.app514676" + "." + "Radio252433.PlaylistManager" + ".";
	
	// Extras use a prefix without the "Radio252433." part
	private static final String EXTRA_PREFIX = 
			"com.mivorio.dev542436.app514676" + "." + "PlaylistManager" + ".";
	
	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	
	static final String ACTION_EXPAND = 
			ACTION_PREFIX + "action.EXPAND";
	
	static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	
	static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	
	static final String EXTRA_MAX_AGE = 
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. It applies only when a load intent has no
	 * EXTRA_MAX_AGE extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
		
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	
	static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String PREFS_NAME =
			"com.mivorio.dev542436.app514676" + "." + "Radio252433.PlaylistManager";
	
	private static final String PREFS_STATUS =
			"STATUS";
			
	/**
	 * Returns UNKNOWN when no status has ever been written. Stored values come from name() in
	 * writeStatus, so valueOf can map them back to the enum.
	 */
	static final PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN; 
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE );
		if (prefs != null)
		{
			if (prefs.contains( PREFS_STATUS))
			{
				String status = prefs.getString( PREFS_STATUS, PlaylistStatus.UNKNOWN.name() );
				result = PlaylistStatus.valueOf( status );
			}
		}
		
		return result;
	}
	
	private volatile Playlist.PlaylistExpander expander;
	
	public Radio252433_PlaylistManager() 
	{
		super( "Radio252433_PlaylistManager" );
	}
	
	/**
	 *  Creates an intent to load a playlist with the specified filename
	 *  with no maximum age
	 */
	static final Intent createLoadIntent(
			Context context,
			String filename)
	{
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
		        Radio252433_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
		// maxAge > 0. Without this extra, the 24-hour default would apply.
		intent.putExtra( EXTRA_MAX_AGE, 0l );
		
		return intent;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance( this );
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which waits in
	 * a queue. This lets a cancel reach a load or expand that is still running. The cancel intent
	 * is still passed to the superclass, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals( action))
			{
				// Sets all three cancel signals; onHandleIntent checks them after the load or
				// expand returns and reports CANCELLED_LOADING or CANCELLED_EXPANDING.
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
		
		return super.onStartCommand( intent, flags, startId );
	}
	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING, the loader field holds the loader that is writing the file,
		// so it is not cancelled; only pending or running loads are stopped.
		if (status != PlaylistStatus.SAVING &&	
			loader != null)
		{
			if (loader.isPending() ||
				loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null)
		{
			if (expander.isPending() ||
				expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
		
			if (ACTION_LOAD.equals( action))
			{
				setStatus( PlaylistStatus.LOADING);
			
				final String filename = intent.getStringExtra( EXTRA_FILENAME);
				// Falls back to the 24-hour default when the extra is absent.
				final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
				
				// A null filename gives an error broadcast with no filename extra; an empty one
				// includes it.
				if (filename == null ||
					"".equals( filename))
				{
					setStatus( PlaylistStatus.ERROR_LOADING);
					broadcastError( filename, null /* playlistId */);
					return;
				}
				
				final Playlist playlist = loadPlaylist(
						filename,
						maxAge ); 
				// Any of the three cancel signals counts as cancellation, even if a playlist was
				// read.
				if ( !cancelled &&
					 (loader == null ||
					  !loader.isCancelled()) &&
					 (expander == null ||
					  !expander.isCancelled()))
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED);
					        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					        // Updated only on a load that succeeded and was not cancelled, so
					        // expand and save then work on this playlist.
					        currentPlaylist = playlist;
					        broadcastIntent.putExtra( EXTRA_FILENAME, filename);
					        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id);
					        
					        broadcaster.sendBroadcast(broadcastIntent);
						} 
					}
					else
					{
						Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				        // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
				        // ERROR_LOADING, or still LOADING when the loader reported failure without
				        // throwing.
				        broadcastIntent.putExtra( EXTRA_STATUS, status.name());
				        broadcastIntent.putExtra( EXTRA_FILENAME, filename);
				        
				        broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING);
					broadcastError( filename, null /* playlistId */);
					return;
				}
			}
			else if (ACTION_EXPAND.equals( action))
			{
				// Expansion needs a playlist from an earlier load or from setCurrentPlaylist;
				// without one it ends at once with ERROR_EXPANDING.
				setStatus( PlaylistStatus.EXPANDING);
				
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				
				if (playlist != null)
				{
					playlistId = playlist.id;
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null /* filename */, null /* playlistId */);
					return;
				}
				
				// Get the static data from the intent
				
				final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// A null filename passes the empty-string test, but savePlaylist then rejects it
				// with ERROR_SAVING.
				final boolean doSave = 
					!"".equals( filename)
					&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
				
				Playlist expandedPlaylist = null;
				
				// Checked before reading any resources, so a cancel received earlier skips the
				// expansion entirely.
				if (cancelled)
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError( null /* filename */, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					final Resources res = getResources();
					if (res != null)
					{
						// Stored in the field before expand runs, so onStartCommand or onDestroy
						// can cancel it mid-expansion.
						expander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.title);
						
						if (expander != null)
						{
							// Get the static data from the resources
							
							String[] filesArray = res.getStringArray( filesResId);
							String[] titlesArray = res.getStringArray( titlesResId);
							String[] descriptionsArray = res.getStringArray( descriptionsResId);
							String[] trackTypesArray = res.getStringArray( trackTypesResId);
							
							// The expanded playlist keeps the loaded playlist's artist, album,
							// genre and image URL.
							expander.artist      = playlist.artist;
							expander.album       = playlist.album;
							expander.genre       = playlist.genre;
							expander.imageUrl = playlist.imageUrl;
							expandedPlaylist = expander.expand(
									filesArray,
									titlesArray,
									descriptionsArray,
									trackTypesArray).build();
						}
					}
				}
				
				// The expander stays null when getResources returned null; expandedPlaylist is
				// then null too, and the result is ERROR_EXPANDING.
				if (expander == null ||
					!expander.isCancelled())
				{
					if (expandedPlaylist != null)
					{
						setStatus( PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED);
					        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					        // Replacing the current playlist means a later ACTION_SAVE writes the
					        // expanded version.
					        currentPlaylist = expandedPlaylist;
					        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					        
					        broadcaster.sendBroadcast(broadcastIntent);
						}
						
						if (doSave)
						{
							// Runs in the same intent, so the status goes EXPANDED, then SAVING,
							// then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING);
						broadcastError( null /* filename */, playlistId);
					}
				}
				else
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError( null /* filename */, playlistId);
				}
			}
			else if (ACTION_SAVE.equals( action))
			{
				setStatus( PlaylistStatus.SAVING);
				
				// Saves whatever the static field holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra( EXTRA_FILENAME);
				
				savePlaylist(
						playlist,
						filename);
			}
			else if (ACTION_CANCEL.equals( action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error, and leaves a
	 * matching status for the caller's not-loaded broadcast.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAge)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load, so age is measured from when the request started, not from
				// when reading ended.
				final long now = System.currentTimeMillis();
				
				loader.load(
						this,
						filename);
				
				if (loader.isCancelled() ||
					loader.hasFailed())
				{
					return null;
				}
				
				/* A positive maxAge rejects playlists that are older than it
				   or timestamped in the future */
				final long age = now - loader.timestamp;
				// With maxAge 86,400,000 and a timestamp 25 h old, age is 90,000,000, so the
				// playlist is STALE. With a timestamp 60 s in the future, age is −60,000, which is
				// also STALE.
				if (maxAge > 0 &&
					(age < 0 || age > maxAge))
				{
					setStatus( PlaylistStatus.STALE);
					return null;
				}
				
				playlist  = loader.getPlaylist( this);
				setStatus( PlaylistStatus.FRESH);
				// AudioService is notified as soon as the playlist is read, before onHandleIntent
				// runs its cancellation check.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is a subclass and needs
				// its own NOT_FOUND status.
				setStatus( PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(
			Playlist playlist,
			String filename)
	{
		if (playlist != null &&
			filename != null &&
			!"".equals( filename))
		{
			setStatus( PlaylistStatus.SAVING);
			
			// The loader field now holds the saving loader; onDestroy sees the SAVING status and
			// leaves it alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(
							this,
							filename);
					
					setStatus( PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null /* playlistId */);
				}
			}
		}
		else
		{
			setStatus( PlaylistStatus.ERROR_SAVING);
			broadcastError( filename, null /* playlistId */);
		}
	}
	
	private void setStatus(
			PlaylistStatus newStatus)
	{
		// The field and the stored preference change together, so broadcasts and readStatus report
		// the same value.
		status = newStatus;
		writeStatus( PREFS_STATUS, newStatus );
	}
	
	private void writeStatus(
			String prefName,
			PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString( prefName, status.name() );
				// commit writes synchronously, which is allowed on this worker thread, so the
				// status is on disk before the next step.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Takes the status from the field, so each caller sets the status first; the filename and
	 * playlist ID are added only when not null.
	 */
	private void broadcastError(
			String filename,
			String playlistId)
	{
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( EXTRA_STATUS, status.name());
        if (filename != null)
        {
        	broadcastIntent.putExtra( EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( EXTRA_FILENAME, filename);
        
        broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Works from the stored status, so it answers even when the service is not running; a status
	 * left at LOADING or EXPANDING when work stopped still reads as in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus( context);
		
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus( context);
		
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus( context);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The same static field that the worker thread replaces after a load or expand.
	 */
	static final Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static final void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	public static final String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
