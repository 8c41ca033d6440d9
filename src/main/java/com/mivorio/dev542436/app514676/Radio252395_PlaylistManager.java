/*
 * Runs playlist jobs on the IntentService worker thread: load a playlist file, expand the current
 * playlist from four string-array resources, and save it to a file. Each job reports progress
 * through setStatus, which keeps the status in a field and in SharedPreferences, so static helpers
 * such as isLoadingOrExpanding can read it from other components. Results pass through the static
 * loadedPlaylist, which LOAD fills and EXPAND and SAVE read, and through local broadcasts. A
 * CANCEL intent is caught in onStartCommand, ahead of the queue, and flags the running loader or
 * expander.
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

public class Radio252395_PlaylistManager extends IntentService {
	/**
	 * Ends with a dot, so each action and broadcast name below is this prefix plus a suffix, and
	 * PREFS_NAME strips that last character.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev542436.app514676.Radio252395.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * These broadcasts go through LocalBroadcastManager, so only receivers in this app process get
	 * them, and each carries CATEGORY_DEFAULT.
	 */
	private static final String ERROR_BROADCAST_PREFIX = getActionPrefix() + "broadcast.ERROR";
	private static final String PLAYLIST_LOADED_BROADCAST_PREFIX = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_PREFIX = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_PREFIX = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_PREFIX = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * The prefix without its trailing dot, e.g.
	 * "com.mivorio.dev542436.app514676.Radio252395.PlaylistManager".
	 */
	public static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);

    public static final String FILENAME_EXTRA = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_EXTRA = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";

	public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key under PREFS_NAME that holds the PlaylistStatus name written by persistStatus and read by
	 * getStoredStatus.
	 */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while jobs update the
	 * status on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty, and stays reachable through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Held in fields so onStartCommand and onDestroy can reach the loader or expander the worker
	 * thread is using; savePlaylist also stores its writing loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so later EXPAND jobs in this instance
	 * stop at the cancelled check.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved copy of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio252395_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load succeeds and the saved copy is young enough;
	 * otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or left unchanged when the
	 * loader reports cancellation or failure without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loaded = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from the start of this call.
				long nowMillis = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				} else {
					long elapsedMillis = nowMillis - loader.timestamp;
					// Example: maxAgeMillis 3600000 and a timestamp two hours old give
					// elapsedMillis 7200000, over the limit, so the status becomes STALE and null
					// is returned; a timestamp in the future makes elapsedMillis negative and is
					// also treated as stale unless maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0 || (elapsedMillis >= 0 && elapsedMillis <= maxAgeMillis)) {
						loaded = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						//hand the loaded playlist to the AudioService
						AudioService.onPlaylistLoaded(loaded);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loaded;
	}

	public Radio252395_PlaylistManager() {
		super("Radio252395_PlaylistManager");
	}

	/**
	 * Reads the status last persisted by any instance, or UNKNOWN if none was written; the stored
	 * string must be a PlaylistStatus name, as persistStatus writes, since valueOf throws
	 * IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper cw) {
		PlaylistStatus current = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			current = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return current;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (getStoredStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus current = getStoredStatus(cw);
		return ((current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus current = getStoredStatus(cw);
		return ((current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is left alone, since savePlaylist uses it for writing;
		// otherwise a pending or running load is marked cancelled. An active expander is cancelled
		// either way.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				Playlist loaded = null;
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// This default applies only when the extra is absent; createLoadIntent always
				// sends 0.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, 86400000); //default age 1 day in millis

				if ((filename != null) && !"".equals(filename)) {
					loaded = loadPlaylist(filename, maxAgeMillis);
					//check to see if the load was cancelled
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						// Cancellation wins over the load result, even when a playlist came back.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loaded == null) {
							// The status is whatever loadPlaylist left, so receivers can tell a
							// stale copy from a missing file or a read error; after a loader
							// failure that threw nothing it is still LOADING.
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_PREFIX);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(STATUS_EXTRA, status.name());
							broadcast.putExtra(FILENAME_EXTRA, filename);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED_BROADCAST_PREFIX);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = loaded; //set before broadcast, so recipient can get it from here if necessary
							broadcast.putExtra(FILENAME_EXTRA, filename);
							broadcast.putExtra(PLAYLIST_ID_EXTRA, loaded.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist from the last load or expansion; without one it
				// fails at once.
				Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String plId = playlist.id;

				// All four ids must name string-array resources; 0 is not a valid id, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A missing filename extra gives null, which passes the empty-string test, so
				// saving can still be requested and then ends in ERROR_SAVING inside savePlaylist.
				final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

				// Checked before the resources are read, so a CANCEL handled earlier skips the
				// expansion work.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) { //do this conditionally here (lighter load) - before retrieving files, titles, etc
							String files[] = res.getStringArray(filesResId);
							String titles[] = res.getStringArray(titlesResId);
							String descriptions[] = res.getStringArray(descriptionsResId);
							String trackTypes[] = res.getStringArray(trackTypesResId);

							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.description = playlist.description;
							expander.link = playlist.link;

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// An expander cancelled during expand wins over any result it built.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plId);
					return;
				} else if (expandedPlaylist != null) {
					// The AudioService receives the expanded playlist before the broadcast goes
					// out.
					setStatus(PlaylistStatus.EXPANDED);

					//hand the expanded playlist to the AudioService
					AudioService.onPlaylistExpanded(expandedPlaylist);

					final Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST_PREFIX);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = expandedPlaylist; //set before broadcast, so recipient can get it from here if necessary
					broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);

					// The save runs in this same job after the expanded broadcast, so SAVING and
					// then SAVED or ERROR_SAVING follow EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds; a null playlist or missing filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(FILENAME_EXTRA);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Sends PLAYLIST_SAVED on success; every other path, including an IOException from save, falls
	 * through to ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while the status is SAVING, which makes onDestroy leave it
			// uncancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_SAVED_BROADCAST_PREFIX);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	/**
	 * Each status change is written to SharedPreferences at once, keeping getStoredStatus in step
	 * with the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(STATUS_KEY, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit blocks the worker thread until the write completes.
				editor.commit();
			}
		}
	}

	/**
	 * Error broadcasts carry the current status name so receivers can tell which job failed and
	 * how; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ERROR_BROADCAST_PREFIX);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcast.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService handles queued intents one at a time, so a CANCEL in the queue would
			// arrive only after the job it targets; catching it here, on the main thread, flags
			// the running loader or expander right away.
			if (ACTION_CANCEL.equals(action)) {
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

		// super still queues the CANCEL intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
