/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. The finished playlist is kept in a
 * static field that all instances and callers share: a load or expand stores it there, and expand
 * and save read their input from it, so a load or setCurrentPlaylist must come first. Each status
 * change is written both to a field and to shared preferences, so static helpers can ask whether
 * work is in progress without a service instance. A cancel request is handled in onStartCommand on
 * the main thread, and the worker checks the flags it sets once its current work returns.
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

public class Radio252371_PlaylistManager extends
		IntentService {

	// --------------------
	// Static fields
	// --------------------

	private static Playlist sharedPlaylist;

	// --------------------
	// Fields
	// --------------------

	private volatile boolean cancelled;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
	 * while the worker thread is using it; savePlaylist replaces it with a saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status written; broadcastError and broadcastPlaylistNotLoaded
	 * send its name, so setStatus must come before those calls.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	// --------------------
	// Constants
	// --------------------

	private static final String PLAYLIST_ACTION_PREFIX = "com.mivorio.dev542436.app514676.Radio252371.PlaylistManager.";
	public static String getActionPrefix() {
		return PLAYLIST_ACTION_PREFIX;
	}

	// Extras use a prefix without the radio module name
	private static final String PLAYLIST_EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.";

	/**
	 * Status stored in this preferences file outlives the service instance, so readStatus can see
	 * it from any component.
	 */
	final static String PREFS_FILENAME = "com.mivorio.dev542436.app514676.Radio252371.PlaylistManager";
	final static String KEY_STATUS = "STATUS";

	static final String ACTION_LOAD_PLAYLIST = PLAYLIST_ACTION_PREFIX
			+ "action.LOAD";
	static final String EXTRA_FILENAME = PLAYLIST_EXTRA_PREFIX
			+ "extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses 86400000 ms, which is 24 hours.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	static final String ACTION_EXPAND_PLAYLIST = PLAYLIST_ACTION_PREFIX
			+ "action.EXPAND";
	/**
	 * This and the next three extras are string-array resource ids that are read together during
	 * an expand, so callers must supply all four.
	 */
	static final String EXTRA_FILES_RES_ID = PLAYLIST_EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = PLAYLIST_EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	static final String ACTION_SAVE_PLAYLIST = PLAYLIST_ACTION_PREFIX
			+ "action.SAVE";
	static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	static final String ACTION_CANCEL_TASK = PLAYLIST_ACTION_PREFIX
			+ "action.CANCEL";
	
	static final String EXTRA_STATUS = PLAYLIST_EXTRA_PREFIX
			+ "extra.STATUS";
	static final String BROADCAST_ERROR = PLAYLIST_ACTION_PREFIX
			+ "broadcast.ERROR";
	static final String EXTRA_PLAYLIST_ID = PLAYLIST_EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	// --------------------
	// Constructor
	// --------------------

	public Radio252371_PlaylistManager() {
		super("Radio252371_PlaylistManager");
	}

	// --------------------
	// Static methods
	// --------------------

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(
			ContextWrapper contextWrapper) {
		// Get saved status value from shared preferences
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			statusValue = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return statusValue;
	}

	/**
	 * EXPANDING counts as busy here and also in isBusySaving, because an expand can end in a save.
	 */
	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus statusValue = readStatus(contextWrapper);
		return statusValue == PlaylistStatus.LOADING
				|| statusValue == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus statusValue = readStatus(contextWrapper);
		return statusValue == PlaylistStatus.SAVING
				|| statusValue == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * The max age of 0 means a cached playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String sourceFilename) {
		Intent intentLoadPlaylist = new Intent(ACTION_LOAD_PLAYLIST, null,
				context, Radio252371_PlaylistManager.class);
		intentLoadPlaylist.putExtra(EXTRA_FILENAME, sourceFilename);
		intentLoadPlaylist.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intentLoadPlaylist;
	}

	// --------------------
	// Instance methods
	// --------------------

	private void writeStatus(String fieldName, PlaylistStatus statusValue) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(fieldName, statusValue.name());
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus statusValue) {
		status = statusValue;
		writeStatus(KEY_STATUS, statusValue);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename,
							maxAgeMilliseconds);

					// Cancellation is checked after the load returns; even a playlist loaded
					// successfully is then reported as CANCELLED_LOADING and not broadcast as
					// loaded.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// The not-loaded broadcast carries the status that loadPlaylist left,
							// for example STALE or NOT_FOUND.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The source is read into a local once, so a later setCurrentPlaylist does not
				// change it part way through the expansion.
				final Playlist sourcePlaylist = sharedPlaylist;
				if (sourcePlaylist != null) {
					final String sourcePlaylistId = sourcePlaylist.id;
					Playlist expandedPlaylist = null;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so with the flag set savePlaylist still
					// runs and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// A cancel that arrived before this intent started stops the expand before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so that onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

							if (expander != null) {
								final String[] fileArray = resources
										.getStringArray(filesResId);
								final String[] titleArray = resources
										.getStringArray(titlesResId);
								final String[] descriptionArray = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypeArray = resources
										.getStringArray(trackTypesResId);
								expander.author = sourcePlaylist.author;
								expander.description = sourcePlaylist.description;
								expander.category = sourcePlaylist.category;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expandedPlaylist = expander.expand(fileArray,
										titleArray, descriptionArray, trackTypeArray)
										.build();
							}
						}
					}

					// Cancellation is tested before the result, so a cancelled expander is
					// reported as CANCELLED_EXPANDING even when expand returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast; the broadcast then stores
						// the playlist as the shared one.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);

						// The save comes after the EXPANDED broadcast, so receivers then see
						// SAVING followed by SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = sharedPlaylist;
				final String sourceFilename = intent
						.getStringExtra(EXTRA_FILENAME);

				// A null shared playlist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(playlist, sourceFilename);
			} else if (ACTION_CANCEL_TASK.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_TASK.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when the loader finishes without being cancelled or failing and
	 * the data is fresh enough. Otherwise it returns null and leaves STALE, NOT_FOUND or
	 * ERROR_LOADING as the status. Age is the load start time minus the loader timestamp. For
	 * example, a start of 1,000,000, a timestamp of 900,000 and a max of 86,400,000 give an age of
	 * 100,000, which is FRESH. A timestamp later than the start gives a negative age, which is
	 * STALE unless the max is zero or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Stored in the field so that a cancel from the main thread can reach this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageInMilliseconds = startTime
							- loader.timestamp;

					if (maxAgeMilliseconds <= 0
							|| (ageInMilliseconds >= 0 && ageInMilliseconds <= maxAgeMilliseconds)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, and an IOException all fall through to the shared
	 * error exit at the end; only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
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

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the status currently in the field, so callers set the error status first; the filename
	 * and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is set before sending, so a receiver that calls
			// getCurrentPlaylist gets the expanded playlist.
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is set before sending, so a receiver that calls
			// getCurrentPlaylist gets this playlist.
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

}
