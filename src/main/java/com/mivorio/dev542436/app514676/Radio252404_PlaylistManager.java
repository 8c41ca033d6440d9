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
 * Loads, expands and saves a single playlist on the IntentService worker thread, one intent at a
 * time. Results go out as local broadcasts, and each status change is also written to
 * SharedPreferences so the static is...() helpers can read it without binding. Cancellation is
 * handled in onStartCommand rather than onHandleIntent, because a cancel intent queued behind a
 * running operation would only be handled after that operation had finished.
 */
public class Radio252404_PlaylistManager extends IntentService {
	/** The complete name of the action for loading the playlist. */
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.action.LOAD";
	/** The complete name of the action for expanding the playlist. */
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.action.EXPAND";
	/** The complete name of the action for saving the playlist. */
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.action.SAVE";
	/** The complete name of the action for cancelling the current operation. */
	private static final String ACTION_CANCEL = "com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.action.CANCEL";
	/** The complete name of the playlist loaded broadcast. */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** The complete name of the playlist not loaded broadcast. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** The complete name of the playlist error broadcast. */
	public static final String BROADCAST_ERROR = "com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.broadcast.ERROR";
	/** The complete name of the playlist expanded broadcast. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** The complete name of the playlist saved broadcast. */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** The name of the Shared Preferences file containing information about the playlist. */
	private static final String PREFERENCES = "com.mivorio.dev542436.app514676.Radio252404.PlaylistManager";
	/** The key for the status of the playlist file. */
	private static final String PREF_STATUS = "STATUS";
	/** The prefix to be added to all Intent extra keys. */
	private static final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.";
	/** The key for the name of the file being loaded. */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/** The key for the max age of file being loaded. */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/** The key for the status of the playlist manager. */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/** The key for the resource ID of a string array containing the file names of the tracks. */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/** The key for the resource ID of a string array containing the titles of the tracks. */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/** The key for the resource ID of a string array containing the descriptions of the tracks.*/
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/** The key for the resource ID of a string array containing the track types. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/** The key for the playlist ID. */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/** The key to indicate whether or not the playlist should be saved */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/** The currently loaded or expanded playlist. */
	private static Playlist currentPlaylist = null;

	/** The local broadcaster. */
	private LocalBroadcastManager broadcaster = null;
	/** The status of the playlist manager, volatile to facilitate cancellation. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** The playlist loader used to load/save the playlist. */
	private volatile Playlist.PlaylistLoader loader = null;
	/** The playlist expander for expanding the playlist. */
	private volatile Playlist.PlaylistExpander expander = null;
	/** Whether or not this operation has been cancelled. */
	private volatile boolean cancelled = false;
	
	/**
	 * Constructor.
	 */
	public Radio252404_PlaylistManager () {
		// The name passed to IntentService names its worker thread.
		super("Radio252404_PlaylistManager");
	}
	
	/**
	 * Creates an Intent for loading a playlist. No age check is made, so the
	 * playlist is always loaded as fresh.
	 *
	 * @param context The current context
	 * @param playlistFileName The name of the playlist file to load.
	 */
	static Intent createLoadIntent (Context context, String playlistFileName) {
		// This literal must stay identical to ACTION_LOAD_PLAYLIST, or onHandleIntent will ignore
		// the intent.
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.action.LOAD", null, context,
				Radio252404_PlaylistManager.class);

		// Add the relevant information to the Intent.
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// A max age of 0 makes loadPlaylist skip the age check. Without this extra, onHandleIntent
		// would default to 86,400,000 ms (24 h).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads the playlist, if it doesn't require refreshing.
	 *
	 * @param maxAgeMSecs The maximum age of the playlist before it's considered
	 *     stale.
	 * @return The playlist loaded or null.
	 */
	private Playlist loadPlaylist (String playlistFileName, long maxAgeMSecs) {
		Playlist playlist = null;
		// The loader is stored in the field before open() so that onStartCommand and onDestroy, on
		// the main thread, can cancel it mid-load.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// We need to check to see if the playlist is stale here.
				long now = System.currentTimeMillis(); 
				loader.load(this, playlistFileName);

				// Skip if the loader was cancelled or failed.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Get the time difference since the playlist file was last modified.
					long dateDiffMSecs = now - loader.timestamp;

					// If the time difference is negative (file date was bad) or if it's greater than
					// the expiration time, then we need to refresh it.
					if (maxAgeMSecs <= 0 || (dateDiffMSecs >= 0 && dateDiffMSecs <= maxAgeMSecs)) {
						// Reading only happens when open() succeeded and was not cancelled.
						// Otherwise playlist stays null and the status stays LOADING, which the
						// NOT_LOADED broadcast then carries.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Notify the audio service.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
	                    setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Sets the status of the Playlist Manager. Saves the status to the Shared
	 * Preferences so it's persistent if this service is destroyed.
	 *
	 * @param status The new status.
	 */
	private void setStatus (PlaylistStatus status) {
		// The field is volatile because it is written here on the worker thread and read by
		// onDestroy on the main thread.
		this.status = status;
		
		// Save the status.
		putStatus(PREF_STATUS, status);
	}
	
	/**
	 * Sends a broadcast that the save operation has completed.
	 */
	private void broadcastSaved (String playlistFileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends a broadcast with an error that occurred during the loading/saving of the playlist.
	 *
	 * @param playlistFileName The name of the playlist file.
	 * @param playlistId The playlist ID.
	 */
	private void broadcastError (String playlistFileName, String playlistId) {
		// Build an Intent with information about the error.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Receivers get the enum name, which PlaylistStatus.valueOf turns back into a status.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (playlistFileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		// The IntentService can hand over a null intent; in that case nothing is done.
		if (intent != null) {
			final String action = intent.getAction();

			//
			// To load a playlist, launch an Intent with the ACTION_LOAD_PLAYLIST
			//     action and specify the file name and the maximum age in msecs
			//     of the playlist before we decide to update it.
			//
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				// A missing or empty file name fails with ERROR_LOADING before any file access.
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				
				// Attempt to load the playlist.
				Playlist playlist = loadPlaylist(playlistFileName, maxAgeMSecs);
				
				// It's possible that the user cancelled the loading operation before we started.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
				}
				else if (playlist != null) {
					// Save the playlist and broadcast a message.
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Store the playlist globally.
						currentPlaylist = playlist;
						
						// For good measure, also attach the playlist file name to the broadcast.
					    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
					    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					    broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// This covers STALE, NOT_FOUND and ERROR_LOADING alike; receivers tell them
					// apart by EXTRA_STATUS.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					
					// For good measure, also attach the playlist file name to the broadcast.
				    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);

				    broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			
			//
			// To expand a playlist, launch an Intent with the ACTION_EXPAND_PLAYLIST
			//     action and specify the resource IDs of the track arrays.
			//
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on currentPlaylist, so a load or setCurrentPlaylist must come
				// first. Otherwise the result is ERROR_EXPANDING with no playlist ID.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				
				if (playlist != null) {
					playlistId = playlist.id;
					
					// All four resource IDs must be supplied. The default 0 is passed straight to
					// getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					
					// An empty file name turns saving off. A null name passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(playlistFileName) ?
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);

					// It's possible that the user cancelled the expansion operation before we started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						// Create the expander and expand the playlist.
						if (playlist != null) {
							// Load the expanded playlist.
							Resources resources = getResources();

							if (resources != null) {
								// The expander is stored in the field before expand() so that a
								// cancel arriving during expansion can reach it.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] types = resources.getStringArray(trackTypesResId);

									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.author = playlist.author;
									expander.link = playlist.link;
									
									expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
								}
							}
						}
					}

					// It's possible that the user cancelled the operation while we were expanding.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Save the playlist and broadcast a message.
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Store the playlist globally.
							currentPlaylist = expandedPlaylist;
							
							// For good measure, also attach the playlist ID to the broadcast.
						    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						    broadcaster.sendBroadcast(broadcastIntent);
						    
						    // Save the newly loaded and expanded playlist.
							if (saveAfterExpanding) {
								// Saving happens after the EXPANDED broadcast, so receivers see
								// EXPANDED before SAVED or ERROR.
								savePlaylist(expandedPlaylist, playlistFileName);
							}
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			//
			// You can save the playlist using ACTION_SAVE_PLAYLIST.
			//
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Save the current playlist.
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME); 
				// This saves whatever currentPlaylist holds when the intent is handled; null gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFileName);
			}
			
			//
			// One can cancel the current operation using ACTION_CANCEL.
			//
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Indicates whether the playlist is being expanded.
	 * 
	 * @param contextWrapper The context wrapper to check.
	 * @return {@code true} if the playlist is being expanded, {@code false}
	 * otherwise.
	 */
	static boolean isExpanding (ContextWrapper contextWrapper) {
		return (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether the playlist is loading or being expanded.
	 * 
	 * @param contextWrapper The context wrapper to check.
	 * @return {@code true} if the playlist is loading or being expanded,
	 * {@code false} otherwise.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
		// The stored status is the last one committed. It persists across process death, so it can
		// still read LOADING or EXPANDING after the process is killed.
		PlaylistStatus status = loadStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return Indicates whether the playlist is saving or being expanded.
	 */
	static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the stored status of the playlist manager.
	 *
	 * @param contextWrapper The context wrapper used to access the Shared Preferences.
	 * @return The stored status, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus loadStatus (ContextWrapper contextWrapper) {		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				// valueOf throws if the stored string is no longer an enum name, so renaming a
				// PlaylistStatus constant breaks previously stored values.
				status = PlaylistStatus.valueOf(preferences.getString(
						PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Returns the Intent action prefix to be used in all other classes.
	 * @return The Intent action prefix to be used in all other classes.
	 */
	public static String getPrefix () {
		// This must match the prefix of the action and broadcast constants above.
		return "com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.";
	}

	/**
	 * Sets the currently loaded playlist.
	 * @param playlist The currently loaded playlist.
	 */
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the current playlist.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	@Override
	public void onCreate () {
		super.onCreate();
	
		// Create the local broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy () {
		// Stop any pending operation if the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader if it is still loading or saving.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;					
				}
			}
		}

		if (expander != null) {				
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Save the playlist.
	 *
	 * @param playlist The playlist to save.
	 * @param fileName The name of the file to save to.
	 */
	private void savePlaylist (Playlist playlist, String fileName) {
		// Precondition: a non-null playlist and a non-empty file name; otherwise ERROR_SAVING is
		// broadcast and nothing is written.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Create a loader for the playlist.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				// Save the playlist.
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				// Inform listeners that we saved the playlist.
				broadcastSaved(fileName);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	/**
	 * Inserts or updates a key / value pair in memory and commit it to disk.
	 *
	 * @param key
	 *            The key to store or update the data against.
	 * @param value
	 *            The information to store / update the key with.
	 */
	private void putStatus (String key, PlaylistStatus value) {
		SharedPreferences preferences =
			getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so loadStatus sees the value immediately and it
				// survives if the process dies right after.
				editor.commit();
			}
		}
	}
	
	/**
	 * Attempts to cancel a loading/expanding operation.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel any running operation.
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent may be busy; the
				// volatile flag makes the change visible to the worker.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;					
				}

				if (expander != null) {				
					expander.cancel();
				}
				
				// Stopping the service also means intents still queued behind the current one are
				// not handled.
				stopSelf();
			}
		}
		
		// super.onStartCommand queues the intent for onHandleIntent, including the cancel intent.
		return super.onStartCommand(intent, flags, startId);
	}
}
