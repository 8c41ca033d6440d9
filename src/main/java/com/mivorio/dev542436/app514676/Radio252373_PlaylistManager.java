/*
 * Loads a playlist from a local file, expands the current playlist from string-array resources,
 * and saves it, reporting each outcome through local broadcasts. Load, expand and save requests
 * run one at a time in onHandleIntent. A cancel request is caught earlier, in onStartCommand,
 * which sets a flag and cancels the active loader or expander so that the running work reports a
 * cancelled status. setStatus keeps the status both in a field and in private shared preferences,
 * so the static helpers such as readStatus and isExpanding can query it from another context.
 * currentPlaylist is static and shared: load and expand replace it, save reads it, and
 * setCurrentPlaylist lets a caller supply the playlist to save.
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

public class Radio252373_PlaylistManager extends IntentService
{	
	/**
	 * Prefix for the action and broadcast names; getPrefix exposes it so receivers can build
	 * matching filters.
	 */
	private static final String 
	PACKAGE_PREFIX = "com.mivorio.dev542436.app514676.Radio252373.PlaylistManager.";
	
	/**
	 * Shared-preferences file in which setStatus persists the status under STATUS_PREF.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev542436.app514676.Radio252373.PlaylistManager";
	
    /**
     * ACTION_CANCEL is acted on in onStartCommand as soon as it arrives, not when its turn comes
     * in the queue.
     */
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

	/**
	 * Extras use their own prefix, which differs from PACKAGE_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.";
	
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered with the local
	 * manager in this process get them.
	 */
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";	
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// Intent extras
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    /**
     * Age limit for a loaded file; a value of zero or less turns off the staleness check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String STATUS_PREF = "STATUS";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86400000, used when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;
	
	/**
	 * Loads and saves the playlist file
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The expander object; needed to expand the playlist
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The most recently loaded, expanded or set playlist; needed to expand or save the playlist
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * True once a cancel request has been received.  In this case, don't return any playlist
	 */
	private volatile boolean cancelled;
	
	/**
	 * Used to broadcast status
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Tracks the status of the playlist
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService takes a name for its worker thread; the class's simple name is used.
	 */
	public Radio252373_PlaylistManager()
	{
		super(Radio252373_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Max age 0 disables the staleness check, so a playlist built from this intent is accepted
	 * whatever the file's timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio252373_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}

	/**
	 * Load a playlist from the local file
	 * @return the loaded playlist, or null if no playlist was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		// Kept in a field so that onDestroy and onStartCommand can cancel the load while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The current time is taken before loading, so the file's age is measured from the
				// start of the request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long timestamp = loader.timestamp;
					long ageMillis = now - timestamp;
					// Stale when the age exceeds the limit or is negative (a timestamp in the
					// future). Example: a limit of 86400000 and a file stamped 90000000 ms before
					// now gives STALE and a null result; a limit of 0 always skips this test.
					if ((maxAgeMillis > 0) && 
							((ageMillis < 0) || (ageMillis > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						
						// Loaded successfully
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent decides
						// whether to broadcast it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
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
		}
		
		return playlist;
	}

	/**
	 * Read the playlist manager's status from prefs
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// A missing key yields UNKNOWN; a stored name that is not a PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_PREF))
			{
				String name = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
				
		return status;
	}

	/**
	 * @return the action and broadcast prefix
	 */
	public static String getPrefix()
	{
		return PACKAGE_PREFIX;
	}
	
	/**
	 * Set the current playlist; this is needed for saving
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static, so the value is shared with every service instance and with callers outside the
		// service.
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the specified playlist to the local playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips saving and falls through to
		// ERROR_SAVING plus an error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			// While the status is SAVING, onDestroy leaves this loader alone so the write can
			// finish.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				
				// Saved successfully
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}	
			catch (IOException e)
			{			
				// The exception is only logged; control falls through to the error path below.
				e.printStackTrace();
			}				
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// commit writes synchronously, so readStatus in another component sees the new value as
		// soon as this returns.
		persistStatus(STATUS_PREF, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast error intent
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which failure occurred, for example
		// CANCELLED_LOADING or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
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
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast in this class goes through this manager, so it must be set before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel the loader if not saving
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && 
					(loader.isPending() || 
							loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status.
		if ((expander != null) && 
				(expander.isPending() || 
						expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to DEFAULT_MAX_AGE_MILLIS, so only intents that set
				// it explicitly can use another limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);
				
				if ((filename != null) && (!"".equals(filename)))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is detected from the service flag or from the loader or
					// expander reporting itself cancelled; any of these turns the result into
					// CANCELLED_LOADING.
					if ((!cancelled) && 
							((loader == null) || (!loader.isCancelled())) && 
							((expander == null) || (!expander.isCancelled())))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent playlistIntent = new Intent();
								playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only when a load succeeds and was
								// not cancelled.
								currentPlaylist = playlist;
								playlistIntent.putExtra(EXTRA_FILENAME, filename);
								playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(playlistIntent);
							}
						}
						else
						{
							// Broadcast playlist not loaded
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example STALE
							// or NOT_FOUND, or LOADING when the loader failed without an
							// exception.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
					else
					{
						// Task was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{   
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The static playlist is read once into a local variable, so the rest of the
				// expansion works on this snapshot.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
					Playlist playlist = null;
					final String playlistId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving, while a null filename passes this check
					// and is then rejected inside savePlaylist.
					final boolean saveAfterExpand = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						// Task was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander starts from the source's id and title, and the metadata
							// copied below carries description, image, author and link into the
							// expanded playlist.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
	                            String[] trackTypes = resources.getStringArray(trackTypesResId);

	                            expander.description = sourcePlaylist.description;
	                            expander.imageUrl = sourcePlaylist.imageUrl;
	                            expander.author = sourcePlaylist.author;
	                            expander.link = sourcePlaylist.link;
	                            playlist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
						
					// Cancellation is checked before success, so a playlist built by an expander
					// that was cancelled meanwhile is discarded.
					if ((expander != null) && (expander.isCancelled()))
					{
						// Task was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						// Expand successful
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistIntent);
						}

						// Saving runs in the same request, so the status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpand)
						{
							// Save the playlist
							savePlaylist(playlist, filename);						
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither id nor filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set here as well as in savePlaylist, so the status is SAVING even when
				// savePlaylist rejects its arguments at once.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs when the intent arrives, before it is queued, so a cancel takes effect while
		// onHandleIntent is busy with earlier work. stopSelf then lets the service be destroyed,
		// which runs onDestroy.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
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
		// The cancel intent is still passed on to super; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
