/*
 * An IntentService that loads, expands and saves a single shared Playlist on its worker thread,
 * reporting every outcome as a local broadcast. Each handled action first records a PlaylistStatus
 * through setStatus, which writes it both to the instance field and to private shared preferences.
 * The static readStatus helpers read that stored value, so other components can poll progress
 * without binding to the service. Load and expand replace the static loadedPlaylist, and save
 * reads it, so a load or expand normally has to come before a save. A CANCEL intent is intercepted
 * in onStartCommand on the main thread, before it is queued, so that it can reach work that is
 * already running.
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

public class Radio252393_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread. savePlaylist also reassigns playlistLoader,
	 * so a later cancel or destroy then targets the save.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Only ever set to true in onStartCommand. From then on, every load or expand this instance
	 * handles ends as a cancellation.
	 */
	private volatile boolean cancelled;
	
	// We only keep one playlist in memory at any time, and this variable references it.
	private static Playlist loadedPlaylist;
	
	/**
	 * Every error broadcast carries the current status name, so receivers can tell a NOT_FOUND
	 * apart from ERROR_LOADING or CANCELLED_EXPANDING. The filename and playlist id extras are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR_INTENT);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null )
		{			
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null )
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev542436.app514676.Radio252393.PlaylistManager.";
	}
	/**
	 * Action names are the prefix plus "action." plus a verb, so LOAD_PLAYLIST_ACTION ends in
	 * "action.LOAD". Broadcasts follow the same pattern with "broadcast.".
	 */
	private static final String ACTION = getActionPrefix() + "action.";

	private static final String BROADCAST = getActionPrefix() + "broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED_INTENT = BROADCAST
			+ "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED_INTENT = BROADCAST
			+ "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED_INTENT = BROADCAST
			+ "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED_INTENT = BROADCAST
			+ "PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR_INTENT = BROADCAST + "ERROR";

	public static final String LOAD_PLAYLIST_ACTION = ACTION + "LOAD";

	public static final String SAVE_PLAYLIST_ACTION = ACTION + "SAVE";

	public static final String EXPAND_PLAYLIST_ACTION = ACTION + "EXPAND";
	
	public static final String CANCEL_ACTION = ACTION + "CANCEL";
	
	private static final String EXTRA = "com.mivorio.dev542436.app514676.PlaylistManager.extra.";

	// Name of the shared preferences file holding the persisted status.
	private static final String PREFERENCES_NAME = "com.mivorio.dev542436.app514676.Radio252393.PlaylistManager";

	public static final String EXTRA_FILES_RES_ID = EXTRA
	+ "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA
	+ "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA
	+ "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA
	+ "TRACK_TYPES_RES_ID";

	private static final String EXTRA_FILENAME = EXTRA
	+ "FILENAME";

	public static final String EXTRA_PLAYLIST_ID =
		EXTRA + "PLAYLIST_ID";
	
	/**
	 * 24 × 60 × 60 × 1000 milliseconds. It is used as the maximum age only when a load intent
	 * carries no max-age extra.
	 */
	protected static final long ONE_DAY = 86400000;
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = EXTRA + "STATUS";
	
	
	/**
	 * The max age is set to 0, and loadPlaylist applies its age check only when the limit is above
	 * 0. A playlist loaded through this intent is therefore accepted at any age.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(Radio252393_PlaylistManager.LOAD_PLAYLIST_ACTION, null,
				context, Radio252393_PlaylistManager.class);
		intent.putExtra(Radio252393_PlaylistManager.EXTRA_FILENAME,
			playlistFilename);
		/*
		 * If the playlist's age exceeds this number of milliseconds, it will not be loaded.
		 */
		intent.putExtra(Radio252393_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
			  0L);
		return intent;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the key has never been written. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			String key = "STATUS";
			if (settings.contains(key))
			{
				String value = settings.getString(key, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(value);
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return Radio252393_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so a caller checking either
	 * one sees an expansion as busy.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = Radio252393_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = Radio252393_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio252393_PlaylistManager()
	{
		super("Radio252393_PlaylistManager");
	}



	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * The expander is cancelled in every state, while the loader is left alone during SAVING.
	 */
	@Override
	public void onDestroy()
	{
		/*
		 * Once saving has started we don't want to interrupt it, so it's safe to 
		 * cancel these loaders.
		 */
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null &&
			(this.playlistLoader.isRunning() || this.playlistLoader.isPending()))
		{
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null &&
			(this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
		{
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Warning - not performed on the main thread!
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String action = intent.getAction();

		// Status moves from LOADING to one of FRESH, STALE, NOT_FOUND, ERROR_LOADING or
		// CANCELLED_LOADING before a broadcast is sent.
		if (LOAD_PLAYLIST_ACTION.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
			// This check runs before the null check, so a load cut short by cancellation is
			// reported as an error, not as "not loaded".
			if (cancelled ||
				(this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
				(this.playlistExpander != null && this.playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
			// or still LOADING if the loader reported failure without throwing.
			if (loadedPlaylist == null)
			{			
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_INTENT);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME,
						filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			else
			{
				Radio252393_PlaylistManager.loadedPlaylist = loadedPlaylist;
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED_INTENT);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME,
						filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
						loadedPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		}
		if (EXPAND_PLAYLIST_ACTION.equals(action))
		{
			// Expansion needs a playlist already in memory, and the result keeps the old
			// playlist's id and title.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist oldPlaylist = Radio252393_PlaylistManager.loadedPlaylist;
			if (oldPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String replacedPlaylistId = oldPlaylist.id;
			Playlist loadedPlaylist = null;
			// Each of the four resource ids defaults to 0. Resources.getStringArray throws
			// Resources.NotFoundException for an id that does not exist, so callers must supply
			// all four.
			int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResourceId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResourceId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename still reads the flag, and if the
			// flag is true, savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename)? 
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
				false;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,oldPlaylist.id);
				return;
			}
			else if (oldPlaylist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					this.playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,
							oldPlaylist.title);
					if (this.playlistExpander != null)
					{
						String[] files = resources.getStringArray(filesResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descriptions = resources
								.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						// The expanded playlist keeps the old playlist's URLs.
						this.playlistExpander.link = oldPlaylist.link;
						this.playlistExpander.imageUrl = oldPlaylist.imageUrl;
						loadedPlaylist = this.playlistExpander 
							.expand( files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// The expander can be cancelled from the main thread while expand runs. A cancelled
			// result is discarded here, even if build returned a playlist.
			if (this.playlistExpander != null && this.playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, replacedPlaylistId);
				return;
			}
			if (loadedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist here, before the shared reference is
				// swapped below.
				AudioService.onPlaylistExpanded(loadedPlaylist);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, replacedPlaylistId);
				return;
			}
			if (loadedPlaylist != null)
			{			
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_INTENT);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared reference changes only after AudioService has been notified and just
				// before the broadcast, so receivers of the broadcast see the new playlist.
				Radio252393_PlaylistManager.loadedPlaylist = loadedPlaylist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
						loadedPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			// Saving runs on the same worker thread after the expanded broadcast, so the status
			// goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
			if (saveAfterExpanding)
			{
				savePlaylist(loadedPlaylist, filename);
			}
			return;
		}
		if (SAVE_PLAYLIST_ACTION.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is shared at this moment. If none has been loaded, the save
			// fails with ERROR_SAVING.
			savePlaylist(Radio252393_PlaylistManager.loadedPlaylist, filename);
			return;
		}
		// The real cancellation already happened in onStartCommand. The queued intent only has to
		// be consumed here.
		if (CANCEL_ACTION.equals(action))
		{			
			return;
		}
	}

	/**
	 * Returns the playlist only when it loads without failure and within the age limit. On every
	 * other path it returns null, and the status it sets tells why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader == null)
		{
			return null;
		}
		Playlist loadedPlaylist = null;
		try
		{
			// The time is taken before load, so load time is not counted in the file's age.
			long now = System.currentTimeMillis();
			this.playlistLoader.load(this, filename);
			if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
			{
				return null;
			}
			long fileAge = now
					- this.playlistLoader.timestamp;
			// For example, with now = 1000 and timestamp = 400 the age is 600, and a limit of 500
			// gives STALE. A timestamp later than now gives a negative age, which is also treated
			// as STALE.
			if (maxAgeMillisecs > 0 && ( fileAge < 0 || fileAge > maxAgeMillisecs) )
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// AudioService receives the playlist here, before onHandleIntent stores it in the
			// static field and broadcasts.
			loadedPlaylist = this.playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);	
			AudioService.onPlaylistLoaded(loadedPlaylist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	/**
	 * Runs on the main thread, so a CANCEL can flag the loader and expander while onHandleIntent
	 * is still busy with an earlier intent. stopSelf leads to onDestroy, which cancels them again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( CANCEL_ACTION.equals( action ) )
			{				
				this.cancelled = true;
				if ( this.playlistLoader != null )
				{
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( this.playlistExpander != null )
				{
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// Every intent, CANCEL included, is passed on to be queued for onHandleIntent.
		return super.onStartCommand( intent, flags, startId );
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(
			PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status can be read as soon as setStatus
				// returns.
				editor.commit();
			}
		}
	}
	/**
	 * Saves the playlist to the given file; a null or empty filename is reported as an error.
	 */
	private void savePlaylist(
		Playlist playlist, String filename)
	{
		// For example, an empty filename skips this block and reports ERROR_SAVING. An IOException
		// from save also falls through to the same error path.
		if ( playlist != null && filename != null && ! "".equals( filename ) ) {

			setStatus(PlaylistStatus.SAVING);
			// A new loader wraps the playlist to be saved and replaces the field, so onDestroy
			// sees SAVING and leaves this loader running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory status used in broadcasts and the persisted status read by readStatus in
	 * step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED_INTENT);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
