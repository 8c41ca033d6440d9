/*
 * Runs playlist load, expand and save requests as queued intents on the IntentService worker
 * thread. It reports each step by storing a PlaylistStatus in a volatile field and in shared
 * preferences, and by sending local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it as stale when it is older than the requested age, keeps the
 * result in the static loadedPlaylist and tells AudioService. An expand builds a new playlist from
 * that static playlist plus four string-array resources, replaces it, and can then save it. Cancel
 * requests are caught in onStartCommand on the main thread, so they reach a loader or expander
 * that is still working.
 */
package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists in the background
public class Radio252444_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds the last status, so the static getStatus helpers can read it
	 * without a service instance and it survives the service being destroyed.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev542436.app514676.Radio252444.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	private static final String ACTION_PREFIX = "com.mivorio.dev542436.app514676.Radio252444.PlaylistManager.";
	/**
	 * Extras use their own prefix, separate from ACTION_PREFIX, so receivers must read these exact
	 * keys.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with it in this app's
	 * process get them.
	 */
	private static final String BC_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BC_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BC_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BC_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BC_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent;
	 * volatile makes the write visible across the two.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value written to preferences by setStatus; broadcastError and the
	 * not-loaded broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives each service instance: set after a successful load or expand, read by
	 * expand and save, and shared with other classes through the getter and setter.
	 */
	private static Playlist loadedPlaylist;

	public Radio252444_PlaylistManager() {
		super("Radio252444_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
		// Get a broadcast manager handle
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel takes effect at once even
		// while a long job holds the worker thread; the intent still goes to super and reaches
		// onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which also cancels a loader or expander that is
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public void onDestroy() {
    	// Stop the loader, if needed, unless a playlist is being saved
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	// Stop the expander, if needed
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    // Creates an intent to load a specified playlist
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio252444_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// An age of 0 turns off the staleness check, because loadPlaylist applies it only when the
    	// limit is above 0; the one-day default in onHandleIntent applies only when this extra is
    	// missing.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    	return intent;
    }

	// Loads a playlist from a file.
    // If the file is not found, can't be read, or the stored file is older than
    // the specified age, will return null.
	private Playlist loadPlaylist(String fileName, long maxArchivedAgeMilliSecs) {
    	Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time taken before loading, so the file's age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// When the loader is cancelled or fails without an exception, no status is set
				// here, so it stays LOADING and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long archivedAgeMilliSecs = now - loader.timestamp;
					// Example: limit 86,400,000 (one day) and a file stamped two days ago gives an
					// age of 172,800,000, which is over the limit, so the status is STALE and null
					// is returned; a timestamp in the future gives a negative age and is also
					// stale.
					if (maxArchivedAgeMilliSecs > 0 && (archivedAgeMilliSecs < 0 || archivedAgeMilliSecs > maxArchivedAgeMilliSecs)) {
						// File is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before the loaded broadcast goes
						// out from onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
    			ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty name sets ERROR_SAVING and sends an error broadcast
		// without touching any file.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a saver that wraps the playlist, dropping any earlier
			// loader reference.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException ioe) {
	    			ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Intents are handled one at a time, in the order they were queued.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					// Load playlist from file
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Did we get cancelled?
					if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						// If we successfully loaded the playlist, then broadcast to listeners
						if (playlist != null) {
							if (playlist != null) {
								// Notify listeners
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BC_ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so receivers that call getLoadedPlaylist
								// get the new playlist.
								setLoadedPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Notify listeners
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name lets receivers tell STALE, NOT_FOUND and
							// ERROR_LOADING apart, or LOADING when the loader failed or was
							// cancelled without an exception.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the loaded playlist
				Playlist playlist = getLoadedPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					// Ids default to 0, and getStringArray throws Resources.NotFoundException for
					// an id that does not exist, so every one of the four extras must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// An empty name turns saving off; a null name passes this test and is later
					// rejected by savePlaylist with ERROR_SAVING.
					if (!"".equals(expandedPlaylistFileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					// If we got cancelled, broadcast as such
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						// Expand the playlist
						Resources appRes = getResources();
						if (appRes != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = appRes.getStringArray(filesResId);
								String[] titles = appRes.getStringArray(titlesResId);
								String[] descriptions = appRes.getStringArray(descriptionsResId);
								String[] trackTypes = appRes.getStringArray(trackTypesResId);
								// We are not changing playlist metadata here so copy it from the input playlist
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								// The expansion blocks this thread; a cancel reaches it through
								// expander.cancel from onStartCommand or onDestroy.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Did we get cancelled?
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Notify listeners
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BC_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the static playlist means a later SAVE writes the expanded
							// version.
							setLoadedPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Save the expanded playlist for next time
						if (saveAfterExpanding) {
							// Saving moves the status from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING, and sends a second broadcast after the expanded one.
							savePlaylist(expandedPlaylist, expandedPlaylistFileName);
	    				}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Expansion needs a playlist kept by an earlier successful load or expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static playlist holds now; if nothing was loaded it is null,
				// giving ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
    // Save the status to shared preferences
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null) {
    			editor.putString(key, value.name());
    			// commit writes to storage before returning, so getStatus callers see the new
    			// status by the time the broadcast that follows it is sent.
    			editor.commit();
    		}
        }
    }
    
    private void setStatus(PlaylistStatus newStatus) {
    	this.status = newStatus;
    	saveStatus(PREFS_KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads this.status, so callers set the status first.
     */
    private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
    }

}
