/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action, and reports each outcome as a local broadcast. Every
 * step records a PlaylistStatus in a volatile field and also under the STATUS key in private
 * shared preferences. That lets the static isLoading, isExpanding and isSavingOrExpanding checks
 * read progress from any context without binding to the service. The last loaded or expanded
 * playlist sits in a static field, and the expand and save actions take their input from it, so a
 * load or expand must finish first. A cancel intent is caught in onStartCommand on the main thread
 * before it is queued, and it flags the running loader and expander.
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

public class Radio252447_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread replaces these in onHandleIntent while onStartCommand and
	 * onDestroy read them on the main thread to cancel the work in progress.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * In-memory copy of the status; broadcastError and broadcastPlaylistNotLoaded send this value
	 * as EXTRA_STATUS, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared here, so once it is set, each later load or
	 * expand handled by this instance reports itself cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance for as long as the process lives;
	 * broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;

	// A load intent carries a filename and a max age: a saved playlist older than the max age
	// is reported as stale instead of being loaded.

	public Radio252447_PlaylistManager() {
		super("Radio252447_PlaylistManager");
	}

	/**
	 * Returns the playlist read from filename, or null when the load is cancelled or fails, the
	 * file is missing, reading throws, or the saved copy is too old. Each of those outcomes except
	 * a cancelled or failed load sets its own status.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Taken before loading, so the time spent reading the file is not counted toward
				// the playlist's age.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				// The status stays LOADING here, and onHandleIntent then decides between a cancel
				// and a not-loaded broadcast.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// nothing to return for a cancelled or failed load
				} else {
					// a playlist older than the max age is not returned
					long age = now - playlistLoader.timestamp;

					// a max age of zero disables the age check
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// For example, with a max age of ONE_DAY_MILLISECS (86,400,000) and a file
						// saved 90,000,000 ms before now, the age exceeds the limit and nothing is
						// returned. A negative age, from a timestamp later than now, is stale too.
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// Only a fresh load reaches AudioService; onHandleIntent then makes this
						// the current playlist through broadcastPlaylistLoaded.
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// let the AudioService know we have a new playlist...
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than as a loading error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status last written by any instance, or UNKNOWN if none has been saved yet;
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}

		return status;
	}

	public static String getPrefsName() {
		return "com.mivorio.dev542436.app514676.Radio252447.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Builds an explicit load intent for this service, which the caller still has to pass to
	 * startService. The max age is fixed at zero, so a file loaded this way is never reported as
	 * stale.
	 */
	static Intent createLoadIntent(android.content.Context context, String filename) {
		Intent intent = new Intent(Radio252447_PlaylistManager.ACTION_LOAD, null, context, Radio252447_PlaylistManager.class);
		intent.putExtra(Radio252447_PlaylistManager.EXTRA_FILENAME, filename);

		// a max age of zero disables the age check when loading
		intent.putExtra(Radio252447_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	/**
	 * Writes playlist to filename and broadcasts either a saved or an error result. A null
	 * playlist or a null or empty filename fails at once with ERROR_SAVING, without touching any
	 * file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Each status change goes both to the field, which this instance's broadcasts read, and to
	 * shared preferences, which the static checks read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * This tells you whether the current status indicates that it is loading or expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * This tells you whether the current status indicates that it is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, which is the worker thread
				// for every setStatus made from onHandleIntent.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intentBroadcast = new Intent();

		intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intentBroadcast);
	}

	/**
	 * Only the filename and playlist id that are non-null are added, so receivers must allow for
	 * either extra being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentBroadcast = new Intent();

		intentBroadcast.setAction(BROADCAST_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intentBroadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Instantiate a Broadcast Manager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * When the service is torn down, a pending or running loader is marked cancelled unless a save
	 * is in progress, so a save is never cut off here. An unfinished expander is cancelled in
	 * either case.
	 */
	@Override
	public void onDestroy() {
		// cancel anything not already cancelled if we are killed...
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Intents arrive here one at a time in the order they were queued; a null intent does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent; createLoadIntent
				// always sets it to zero.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

				if (filename == null || "".equals(filename)) {
					// broadcast an error alert...
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// load the playlist from the file
					Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);

					// Checked after the load returns, so a cancel that arrives mid-load overrides
					// whatever the load produced, and CANCELLED_LOADING replaces the status set in
					// loadPlaylistFile.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// Receivers learn why from EXTRA_STATUS, which can be NOT_FOUND,
							// STALE, ERROR_LOADING, or LOADING when the loader itself reported
							// failure.
							broadcastPlaylistNotLoaded(filename, playlist);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// mark the status as expanding
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the current playlist, so without an earlier load or expand
				// it fails with ERROR_EXPANDING.
				Playlist sourcePlaylist = getCurrentPlaylist();

				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = sourcePlaylist.id;

					Playlist playlist = null;

					// A missing extra gives 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four resource ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename turns saving off, but a null one does not, because
					// "".equals(null) is false; savePlaylist then rejects the null with
					// ERROR_SAVING.
					boolean saveIfExpanded = "".equals(filename) ? false : intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point stops the expand before any resource
					// is read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (sourcePlaylist != null) {
							Resources r = getResources();

							if (r != null) {
								// The new expander is seeded with the source's id and title, and
								// then its artist, album and imageUrl are copied over.
								playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

								if (playlistExpander != null) {
									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descriptionsResId);

									String[] trackTypes = r.getStringArray(trackTypesResId);

									playlistExpander.artist = sourcePlaylist.artist;
									playlistExpander.album = sourcePlaylist.album;

									// init the expander with the server of the loaded playlist

									playlistExpander.imageUrl = sourcePlaylist.imageUrl;

									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// The expander's own cancel flag, set from onStartCommand or onDestroy, takes
					// priority even when a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// EXPANDED is set before the optional save, which moves the status on to
						// SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// let the audio service know the playlist has been expanded...
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);
						}

						if (saveIfExpanded) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid and ERROR_SAVING when
				// they are not.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent != null ? intent.getAction() : null;

		if (ACTION_CANCEL.equals(action)) {
			// This runs on the main thread ahead of the queue, so it can flag work the worker is
			// doing now; super still queues the cancel intent, and onHandleIntent then ignores it.
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The current playlist is stored before the broadcast is sent, so receivers calling
	 * getCurrentPlaylist see the new one.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intentBroadcast = new Intent();

			intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(intentBroadcast);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename, Playlist playlist) {
		Intent intentBroadcast = new Intent();

		intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		intentBroadcast.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intentBroadcast);
	}

	/**
	 * As with a load, the expanded playlist becomes current before receivers are notified.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intentBroadcast = new Intent();

			intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(intentBroadcast);
		}
	}

	/**
	 * Name of the preferences file that both readStatus and writeStatus use.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev542436." +
			"app514676.Radio252447.PlaylistManager";

	private static final String EXTRA_FILENAME = "com.mivorio.dev542436." +
			"app514676.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436." +
			"app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436." +
			"app514676.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev542436." +
			"app514676.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436." +
			"app514676.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436." +
			"app514676.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436." +
			"app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436." +
			"app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436." +
			"app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_LOAD = "com.mivorio.dev542436." +
			"app514676.Radio252447.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev542436." +
			"app514676.Radio252447.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev542436." +
			"app514676.Radio252447.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev542436." +
			"app514676.Radio252447.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev542436." +
			"app514676.Radio252447.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev542436." +
			"app514676.Radio252447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev542436." +
			"app514676.Radio252447.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev542436." +
			"app514676.Radio252447.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev542436." +
			"app514676.Radio252447.PlaylistManager.broadcast.ERROR";

    private static final String STATUS = "STATUS";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int before it is widened to long.
	 */
	private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

}
