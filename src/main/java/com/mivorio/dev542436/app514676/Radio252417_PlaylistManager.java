/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every status change is stored in a private
 * SharedPreferences file, so other components can poll it through the static readStatus helpers.
 * The working playlist lives in a static field that survives service instances: a load sets it, an
 * expansion replaces it, and a save writes it out. Cancel intents are handled on the main thread
 * in onStartCommand, which flags the service and cancels the active loader or expander.
 * onHandleIntent checks those flags once its blocking work returns.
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

public class Radio252417_PlaylistManager extends IntentService
{
	/**
	 * Name of the preferences file that holds only the status key; writeStatus writes it and
	 * readStatus reads it.
	 */
	private static final String SETTINGS_NAME = "com.mivorio.dev542436.app514676.Radio252417.PlaylistManager";
	private static final String SETTINGS_KEY_STATUS = "STATUS";
	
	/* Intent extras use a shorter prefix than actions and broadcasts */
	private static final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Holds whichever loader the latest loadPlaylist or savePlaylist created, so a cancel reaches
	 * only the most recent one.
	 */
	private volatile Playlist.PlaylistLoader persister;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel intent and never cleared, so it stays true for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio252417_PlaylistManager()
	{
		super(Radio252417_PlaylistManager.class.getSimpleName());
		// Only the in-memory field starts at UNKNOWN; nothing is written to preferences until the
		// first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains(SETTINGS_KEY_STATUS))
			{
				String statusStr = sharedPrefs.getString(SETTINGS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()); 
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix() 
	{
		return "com.mivorio.dev542436.app514676.Radio252417.PlaylistManager."; 
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so a load started through
	 * this intent never ends as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio252417_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio252417_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Sets the field first and then persists the status, so broadcasts sent afterwards carry the
	 * same status that readStatus returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(SETTINGS_KEY_STATUS, status);
	}
	
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus on another thread sees the new value
				// as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			// Cancels are caught here because onHandleIntent runs intents one after another, so a
			// queued cancel would only run after the load or expansion it is meant to stop.
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if (persister != null)
					persister.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		// The cancel intent is still queued to the worker thread, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{	
		// A save in progress is left to finish, while a pending or running load is cancelled; a
		// pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if ((persister != null) && (persister.isPending() || persister.isRunning()))
				persister.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
	
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// The 24-hour default works out to 86,400,000 ms and applies only when the extra
				// is absent, which never happens with createLoadIntent.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				
				Playlist playlist = null;
				
				// A null filename leaves the FILENAME extra off the error broadcast; an empty one
				// is sent along with it.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMilliSecs);
				
				// The cancelled flag is checked as well because a cancel can arrive after the
				// loader has already finished.
				if (cancelled || ((persister != null) && persister.isCancelled()) || ((expander != null) && expander.isCancelled()))
				{
					/* Loading was cancelled */
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				if (playlist != null)
				{
					setCurrentPlaylist(playlist);
					
					broadcastPlaylistLoaded(filename, playlist.id);
					return;
				}
				
				/* Playlist loading failed or the stored playlist is stale */
				broadcastPlaylistNotLoaded(filename);
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null, expandedPlaylist = null;
				
				// Expansion works on the static current playlist, so an earlier load or expansion
				// must have set it.
				playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					expandedPlaylist = null;
					
					final String playlistId = playlist.id;
					
					// All four resource IDs must name string arrays; each one is read with
					// getStringArray below.
					final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
					// A null filename passes the empty-string test, so the save can still be
					// requested; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled)
					{
						expandedPlaylist = null;
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						expandedPlaylist = null;
						
						if (playlist != null)
						{	
							Resources res = getResources();
							if (res != null)
							{
								// The expander is built from the id and title, and author,
								// description and image URL are copied onto it before expand is
								// called.
								this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (this.expander != null)
								{
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									
									this.expander.author = playlist.author;
									this.expander.description = playlist.description;
									this.expander.imageUrl = playlist.imageUrl;
										
									expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Cancellation is tested before the null check, so an expansion that was
					// cancelled reports CANCELLED_EXPANDING even if it built a playlist.
					if ((expander != null) && expander.isCancelled())
					{
						/* Expanding was cancelled */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. broadcastPlaylistExpanded
						// then makes the expanded one current before receivers are told.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						broadcastPlaylistExpanded(expandedPlaylist);
						
						if (saveAfterExpanding)
						{
							// This overwrites the EXPANDED status with SAVING and then with SAVED
							// or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						/* Expanded Playlist is null */
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					/* Playlist to expand is null */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				/* Cancellations are handled on the main thread in onStartCommand */
			}
		}
	}
	
	/**
	 * Returns null for a stale, missing, failed or cancelled load. The age is measured from the
	 * time taken before load, so time spent loading counts toward it. Example: with a max age of
	 * 86,400,000 ms, a file created 90,000,000 ms earlier is STALE. A negative age, meaning a
	 * creation time in the future, is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		
		persister = new Playlist.PlaylistLoader();
		if (persister != null)
		{
			try
			{
				long currentTimestamp = System.currentTimeMillis();
				
				persister.load(this, filename);
				
				if (!persister.isCancelled() && !persister.hasFailed())
				{
					/* Playlist load wasn't cancelled and didn't fail */
					
					long createdTimestamp = persister.timestamp;
					// A max age of zero or less skips the age check entirely.
					if (maxAgeMilliSecs > 0)
					{
						long ageMilliSecs = currentTimestamp - createdTimestamp;
						if ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))
						{
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					
					playlist = persister.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller makes this playlist current and sends
					// the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				playlist = null;
				
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			
				playlist = null;
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		// This SAVING status is what keeps onDestroy from cancelling the save loader below.
		setStatus(PlaylistStatus.SAVING);
		
		persister = new Playlist.PlaylistLoader(playlist);
		if (persister != null)
		{
			try
			{
				persister.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			// Reached only when save threw.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistLoaded(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell a STALE, NOT_FOUND, ERROR_LOADING or still-LOADING
		// outcome apart.
		broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (expandedPlaylist != null)
		{
			setCurrentPlaylist(expandedPlaylist);
			
			broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always present; the filename and playlist id extras are added only
		// when they are non-null.
		broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(broadcast);
	}
}
