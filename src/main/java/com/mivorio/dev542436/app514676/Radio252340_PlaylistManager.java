/*
 * Queued service that loads, expands and saves a shared playlist on its worker thread, one intent
 * at a time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * in the status field and in private SharedPreferences, so other components can check progress
 * through the static helpers without binding. The static currentPlaylist links the operations: a
 * successful load or expand replaces it, and expand and save read it as input. Cancel intents are
 * acted on in onStartCommand on the main thread, so they can flag the loader or expander the
 * worker thread is running.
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

public class Radio252340_PlaylistManager extends IntentService {

	/**
	 * Handled in onHandleIntent, except ACTION_CANCEL, which takes effect in onStartCommand before
	 * the intent is queued.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PREFS = "com.mivorio.dev542436.app514676.Radio252340.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	/**
	 * Set only by a cancel intent on the main thread and read by the worker thread; nothing in
	 * this class clears it, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save and kept in a field so onStartCommand and onDestroy can mark
	 * the running one cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a service instance and stays readable through getCurrentPlaylist
	 * after the service stops.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value written by setStatus; error and not-loaded broadcasts copy its name,
	 * so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio252340_PlaylistManager() {
		super("Radio252340_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio252340_PlaylistManager.ACTION_LOAD,
				null, context, Radio252340_PlaylistManager.class);
		intent.putExtra(Radio252340_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio252340_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				(long) 0);
		return intent;
	}

	/**
	 * Returns null when the file is missing or unreadable, when the data is older than maxAge, or
	 * when the loader was cancelled or failed; in that last case the status stays as the caller
	 * set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()
						&& !loader.hasFailed()) {
					// Age runs from the saved timestamp to the load start: with maxAge 86400000
					// and a timestamp 90000000 ms before start, age 90000000 exceeds it and the
					// result is STALE. A negative age, from a timestamp later than start, is stale
					// too.
					long age = start - loader.timestamp;
					if (maxAge > 0
							&& (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent makes it current
						// and broadcasts it.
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

	/**
	 * Reads the persisted status, so it reflects the service's last setStatus even from another
	 * component; a missing key gives UNKNOWN, and a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				Radio252340_PlaylistManager.PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Radio252340_PlaylistManager.PREF_STATUS)) {
				String statusName = prefs.getString(
						Radio252340_PlaylistManager.PREF_STATUS,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which
	 * lack the Radio252340 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Any failure ends in ERROR_SAVING with an error broadcast, including a null playlist or a
	 * null or empty filename; success ends in SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedPlaylist = false;
		if (playlist != null && filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save goes through a loader built around the playlist, stored in the field so
			// onDestroy sees it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				savedPlaylist = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (!savedPlaylist) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and the preferences together; commit writes synchronously, so a getStatus
	 * call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				Radio252340_PlaylistManager.PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String statusName = status.name();
				editor.putString(key, statusName);
				editor.commit();
			}
		}
	}

	/**
	 * Either identifier may be null and is then left out of the intent.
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
		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These predicates read only the persisted status, so a status left behind by a stopped
	 * service still counts.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast helper runs; onCreate comes before every intent the
		// service handles.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the write is not interrupted; an expander is
		// cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			// stop loading a playlist if we're being destroyed
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// or stop expanding a playlist if we're being destroyed
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// Loads the playlist.
				boolean broadcastPlaylist = false;
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel intent, a cancelled loader and a cancelled expander all end in
					// CANCELLED_LOADING with an error broadcast instead of a load result.
					if (!cancelled) {
						if ((loader == null || !loader.isCancelled())
								&& (expander == null || !expander.isCancelled())) {
							if (playlist != null) {
								broadcastPlaylist = true;
							}
							if (broadcastPlaylist && playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Made current before sending, so receivers calling
								// getCurrentPlaylist get this playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								// Broadcasts the Intent to receivers in this
								// app.
								broadcastManager.sendBroadcast(broadcastIntent);
							} else {
								// The status extra tells receivers why: STALE, NOT_FOUND or
								// ERROR_LOADING, or still LOADING if the loader failed without
								// throwing.
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra(EXTRA_STATUS,
										status.name());
								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);
								// Broadcasts the Intent to receivers in this
								// app.
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist made current by an earlier load or expand; without
				// one it reports ERROR_EXPANDING with a null id.
				Playlist sourcePlaylist = currentPlaylist;
				String playlistId = null;
				Playlist playlist = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// Each id defaults to 0, and getStringArray throws Resources.NotFoundException
					// for an id that does not exist, so callers must supply all four.
					int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename rules out saving; a null one still lets save be true,
					// and savePlaylist then reports ERROR_SAVING.
					boolean save = ("".equals(filename) ? false : intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// expands the tracklist in the playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source's id, title and metadata;
								// only the tracks come from the resource arrays.
								expander.description = sourcePlaylist.description;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.author = sourcePlaylist.author;
								expander.link = sourcePlaylist.link;
								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancellation seen after expanding wins over a built playlist, which is
					// then discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which also becomes current
						// just below.
						AudioService.onPlaylistExpanded(playlist);
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
						// Broadcasts the Intent to receivers in
						// this app.
						broadcastManager
								.sendBroadcast(broadcastIntent);
						// Saving runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null currentPlaylist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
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
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
