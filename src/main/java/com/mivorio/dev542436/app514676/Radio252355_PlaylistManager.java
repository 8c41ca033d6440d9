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
 * The Playlist Manager service loads, expands and saves playlists.
 * An {@link IntentService} implementation running in the background.
 * Reports results through local broadcasts.
 */
public class Radio252355_PlaylistManager extends IntentService {
	/**
	 * Every action, broadcast and the prefs file name come from this prefix, so changing it also
	 * changes where the saved status is read from.
	 */
	private static String ACTION_PREFIX = "com.mivorio.dev542436.app514676.Radio252355.PlaylistManager.";

	// Broadcast actions
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; // Radio playlist loaded
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; // Radio playlist not loaded (not found?)
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; // Radio playlist items expanded
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; // Radio playlist saved
	public static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR"; // Radio playlist error
	private LocalBroadcastManager broadcastManager;

	// Shared preferences key
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1); // Remove trailing .

	// Load action and extras
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; // Radio stream playlist loaded from local file
	/**
	 * Extra keys use a different prefix from the actions, so receivers must use these constants
	 * rather than build keys from getActionPrefix().
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Expand action and extras
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; // Radio stream playlist expansion
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Save and cancel actions
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; // Save radio stream playlist to local file
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Returned error details
	public static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";

	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Current loader/expander, if any
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// Set when a cancel request arrives
	private volatile boolean cancelled;

	// Current playlist
	private static Playlist currentPlaylist;

	public Radio252355_PlaylistManager() {
		super("Radio252355_PlaylistManager");
	}

	// Creates an intent that loads the given playlist file regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio252355_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check, because loadPlaylist only checks when max age is above 0.
		// This is not the 24-hour default used when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Is loading playlist?
		if (status!=PlaylistStatus.SAVING && loader!=null) {
			// A loader that exists while status is SAVING is doing a save. It is left alone so the
			// file is still written.
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Is expanding playlist?
		if (expander!=null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	// Returns intent action prefix
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Get the last known status of playlist manager
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Stays UNKNOWN when no status has ever been stored.
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistManagerPrefs!=null && playlistManagerPrefs.contains("STATUS")) {
			// valueOf throws on a name that is not a constant. Values round-trip only while
			// PlaylistStatus names stay unchanged, so renaming a constant breaks status already
			// stored.
			currentStatus = PlaylistStatus.valueOf(playlistManagerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}

	// Returns true if status SAVING or EXPANDING present
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		// Status is read from prefs, so these checks work without a service instance.
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus==PlaylistStatus.SAVING || currentStatus==PlaylistStatus.EXPANDING;
	}

	// Returns true if status LOADING or EXPANDING present
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus==PlaylistStatus.LOADING || currentStatus==PlaylistStatus.EXPANDING;
	}

	// Returns true if expanding
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus==PlaylistStatus.EXPANDING;
	}

	// Save current status to prefs
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences playlistManagerPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistManagerPrefs!=null) {
			SharedPreferences.Editor editor = playlistManagerPrefs.edit();
			if (editor!=null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so the new status is stored
				// before the broadcast that follows it.
				editor.commit();
			}
		}
	}

	// Persist status and set member
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads this.status. Callers must call
		// setStatus before broadcasting.
		this.status = status;
		persistStatus("STATUS", status);
	}

	// Set the current playlist
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	// Load a playlist from file, respecting the maximum age
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A new loader is made for every load so that cancel requests reach the one currently
		// running.
		loader = new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				long loadStartTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is the start time minus the file's timestamp. For example, started at
					// 1,000,000 with timestamp 400,000 gives an age of 600,000 ms, or 10 minutes.
					long age = loadStartTime - loader.timestamp;
					// If max age is set, see if we're in the range
					if (maxAgeMillis > 0) {
						// A negative age, meaning a timestamp in the future, is treated as stale
						// as well.
						if (age < 0 || age > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							// The caller turns this null into a PLAYLIST_NOT_LOADED broadcast
							// carrying status STALE.
							return null; // Too old
						}
					}
					Playlist playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Hand the playlist to the audio service
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				// This must stay before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	// Save playlist to file, typically after expanding it
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Use a new loader for saving
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when the playlist or filename is null, the filename is empty, or the save
		// throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Returns the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Handle all intent requests
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Get playlist file name
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Maximum age of the playlist file
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // Defaults to 24 hours
				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Load playlist
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Loading was cancelled
				if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist!=null) {
					if (playlist!=null) {
						Intent intentToBroadcast = new Intent();
						intentToBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Save as current list
						currentPlaylist = playlist;
						intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
						intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentToBroadcast);
					}
				} else {
					// Playlist not loaded
					Intent intentToBroadcast = new Intent();
					intentToBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why loading failed, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
					intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentToBroadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get current playlist
				Playlist playlist = currentPlaylist;
				// EXPAND only works on a playlist kept by an earlier LOAD or by
				// setCurrentPlaylist.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				// The id is kept here so the cancel and error broadcasts below can name the
				// playlist.
				String playlistId = playlist.id;
				// Get resources ids with additional items
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename that is not empty. A null filename passes
				// this check, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) { // Expansion cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.link = playlist.link;
							expander.imageUrl = playlist.imageUrl;
							expander.copyright = playlist.copyright;
							// Expand and get the new playlist
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expansion because onStartCommand can cancel the expander on the
				// main thread while expand() is running.
				if (this.expander!=null && this.expander.isCancelled()) { // Look for cancellation attempts
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist!=null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist); // Notify the audio service
					if (expandedPlaylist!=null) {
						Intent intentToBroadcast = new Intent();
						intentToBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Save as current list
						currentPlaylist = expandedPlaylist;
						intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(intentToBroadcast);
					}
					// Save as requested
					if (saveAfterExpanding) {
						// The SAVED or error broadcast from the save comes after the EXPANDED
						// broadcast.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect while a
	 * LOAD or EXPAND is still running on the worker thread. The CANCEL intent is still passed on
	 * to super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stays set for the rest of this instance, so any LOAD or EXPAND already queued
				// behind the cancel is reported as cancelled.
				cancelled = true;
				if (loader!=null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				// Stop the service
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Broadcast save
	private void broadcastPlaylistSaved(String filename) {
		Intent intentToBroadcast = new Intent();
		intentToBroadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intentToBroadcast);
	}

	// Broadcast error status
	private void broadcastError(String filename, String playlistId) {
		Intent intentToBroadcast = new Intent();
		intentToBroadcast.setAction(BROADCAST_ACTION_ERROR);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentToBroadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename!=null) {
			intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentToBroadcast);
	}
}
