/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static helpers such as
 * isLoading can query progress from any context without a service instance. The loaded or expanded
 * playlist is kept in a static field that outlives the service, and an expand request works on
 * whatever that field holds, so a load or setCurrentPlaylist must come first. A CANCEL intent is
 * acted on in onStartCommand on the main thread, which marks the running loader or expander and
 * stops the service.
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

public class Radio252451_PlaylistManager extends IntentService
{
	/**
	 * These prefixes call getPrefix() during static initialization, which works because getPrefix
	 * returns a literal and reads no other static field.
	 */
	private static final String ACTION_PREFIX         = getPrefix() + "action.";
	private static final String EXTRA_PREFIX          = "com.mivorio.dev542436.app514676.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX      = getPrefix() + "broadcast.";

	private static final String ACTION_LOAD           = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND         = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE           = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL         = ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_ERROR       = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED
		= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
		= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED
		= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED
		= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME                = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS                  = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PREFS_KEY_STATUS              = "STATUS";

	/**
	 * Name of the SharedPreferences file that holds the status; readStatus and saveStatus must use
	 * the same name to see each other's writes.
	 */
	private static final String PREFS_MANAGER_KEY             =
	"com.mivorio.dev542436.app514676.Radio252451.PlaylistManager";

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent replaces and uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader     loader;
	private volatile Playlist.PlaylistExpander   expander;
	/**
	 * Set by a CANCEL intent and never reset on this instance, so any later LOAD or EXPAND handled
	 * by the same instance reports as cancelled.
	 */
	private volatile boolean                     cancelled;
	/**
	 * Static so the playlist survives the service being destroyed between intents; written by the
	 * worker thread and by setCurrentPlaylist.
	 */
	private static   Playlist                    currentPlaylist;

	private volatile PlaylistStatus    status = PlaylistStatus.UNKNOWN;
	private          LocalBroadcastManager broadcaster;

	public Radio252451_PlaylistManager()
	{
		super("Radio252451_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a saved playlist of any age
	 * is accepted; an intent without this extra gets a 24 hour limit instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context,
			Radio252451_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null whenever nothing usable was loaded, setting NOT_FOUND, ERROR_LOADING or STALE;
	 * if the loader ends cancelled or failed without throwing, the status stays as the caller set
	 * it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading starts, so the time spent reading the file is not counted
				// toward the playlist's age.
				final long currentTime = System.currentTimeMillis();

				loader.load(this, filename);

				if ((!loader.isCancelled()) && (!loader.hasFailed()))
				{
					final long savedTime = loader.timestamp;
					final long age = currentTime - savedTime;

					// Example: with maxAgeMillis 86,400,000 and a save made 90,000,000 ms ago, age
					// exceeds the limit and the result is STALE; a timestamp in the future gives a
					// negative age and is also STALE, while a limit of 0 or less skips the test.
					if ((0 < maxAgeMillis) && ((age < 0L) || (age > maxAgeMillis)))
					{
						// Playlist is too old.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller publishes currentPlaylist and
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (final FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(
			PREFS_MANAGER_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(PREFS_KEY_STATUS))
			{
				final String key = sharedPreferences.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(key);
			}
		}

		return result;
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev542436.app514676.Radio252451.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Only a successful save returns early; a null playlist, a null or empty filename, or an
	 * IOException all end at ERROR_SAVING with an error broadcast carrying the filename and no
	 * playlist id.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (final IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,  null);
	}

	/**
	 * The field and the stored preference are both updated on every change; commit writes
	 * synchronously, so the value is on disk when this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(PREFS_KEY_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences sharedPreferences = getSharedPreferences(
			PREFS_MANAGER_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra carries the current status, so callers set the failure status before
	 * calling this; filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both isLoading and isSaving count EXPANDING, so an expansion in progress reports as loading
	 * and as saving.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while a save is under way, so a save can run on after the
		// service is destroyed; a load is cancelled by setting its state directly.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
			(loader.isRunning() || loader.isPending()))
		{
			// Cancel the loader.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			// Cancel the expander.
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Each handled branch finishes by setting a status and sending one broadcast, except that a
	 * save after expanding adds a second status change and broadcast.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit defaults to 24 hours, 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					(24L * 60L * 60L * 1000L));
				if ((filename != null) && (!"".equals(filename)))
				{
					final Playlist result = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading returns, so a CANCEL that arrived
					// during the load discards any result.
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (result != null)
					{
						if (result != null)
						{
							// Broadcast the result.
	                        final Intent loadedIntent = new Intent();
	                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Assigned before the broadcast so receivers calling
	                        // getCurrentPlaylist see the new playlist.
	                        currentPlaylist = result;
	                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
	                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
		                        result.id);
	                        broadcaster.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing loaded.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
					return;
				}
				// Reached only for a null or empty filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a later change to the static field does not affect
				// this expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					Playlist result = null;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null and passes the first test; savePlaylist then
					// rejects it and the status becomes ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.title);
							if (expander != null)
							{
								// The four resource IDs default to 0 when absent; each names a
								// string array, passed to expand in the order files, titles,
								// descriptions, track types.
								final String[] resolvedFiles =
									resources.getStringArray(filesResId);
								final String[] resolvedTitles =
									resources.getStringArray(titlesResId);
								final String[] resolvedDescriptions =
									resources.getStringArray(descriptionsResId);
								final String[] resolvedTrackTypes =
									resources.getStringArray(trackTypesResId);
								// Metadata is copied from the source playlist so the expanded
								// playlist keeps it.
								expander.artist = playlist.artist;
								expander.album = playlist.album;
								expander.genre = playlist.genre;
								expander.imageUrl = playlist.imageUrl;
								result = expander.expand(resolvedFiles,
									resolvedTitles, resolvedDescriptions,
									resolvedTrackTypes).build();
							}
						}
					}
					// Checked after expand returns, so a cancellation during expansion discards
					// the result.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded result. currentPlaylist becomes
						// the expanded result only afterwards.
						AudioService.onPlaylistExpanded(result);
						if (result != null)
						{
                            // Broadcast the result.
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
	                            result.id);
                            broadcaster.sendBroadcast(expandedIntent);
						}
						// Saving happens after the expanded broadcast, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(result, filename);
							return;
						}
						return;
					}
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// No current playlist exists, so the error broadcast carries no playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the static currentPlaylist; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing here.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// another intent is still being handled on the worker thread.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					// Cancel the loader.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					// Cancel the expander.
					expander.cancel();
				}

				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
