/*
 * Runs playlist load, expand and save requests one at a time on a background worker as an
 * IntentService, and reports each result through local broadcasts. A load reads a playlist file
 * and, if it is fresh enough, keeps it in the static currentPlaylist. An expand builds a new
 * playlist from that one plus four string-array resources and may then save it, while a save
 * writes currentPlaylist to a file. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so the static helpers can check progress without a service instance.
 * A cancel request is acted on as soon as it arrives in onStartCommand and stops the loader or
 * expander the worker created last.
 */
package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252440_PlaylistManager extends IntentService {
	
	/**
	 * Last status set by this instance, whose name the broadcasts copy; the static helpers read
	 * the persisted copy in shared preferences instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Request actions; each one starts with the string from getActionPrefix(), and so do the
	 * broadcast names below.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys used both in incoming requests and in outgoing broadcasts; unlike the actions,
	 * they do not start with the action prefix.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";

	/**
	 * Results are sent through LocalBroadcastManager, so only receivers in this app's process get
	 * them, and each one carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Static, so a playlist loaded by one service instance is still there for a later expand or
	 * save request and for callers of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; each field holds whichever loader or expander the worker created
	 * last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel request and never reset in this class, so any later load or expand on this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public static String getActionPrefix() {
		return "com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.";
	}

	public Radio252440_PlaylistManager() {
		super("Radio252440_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio252440_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return result;
	}
	
	/**
	 * Reads the stored status instead of a field, so it works from any context even when no
	 * service instance exists. With no stored entry it returns UNKNOWN, and a stored name that is
	 * not in PlaylistStatus makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252440.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252440.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit() writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				edit.commit();
			}
		}
	}

	/**
	 * Keeps the field and the stored copy in step, and every status change after construction goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These checks see only the last stored status; for example, once an expand finishes, the
	 * stored EXPANDED makes isExpanding return false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it has to be set before onHandleIntent
		// runs, and onCreate guarantees that.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is the one writing the file, so it is not marked
		// cancelled; a pending or running expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, handling one intent at a time in the order they arrived.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				Playlist playlist = null;
				// A null or empty name is rejected before any loader is made, and the result is
				// ERROR_LOADING.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Any of the three cancel signals outranks a loaded playlist, which is then
					// dropped without being stored.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist replaces currentPlaylist before the broadcast goes
							// out, so receivers that call getCurrentPlaylist see it.
							currentPlaylist = playlist;
							bcast.putExtra(EXTRA_FILENAME, fileName);
							bcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(bcast);
						}
					} else {
						// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING as
						// set in loadPlaylist, or still LOADING if the loader reported a failure
						// without throwing.
						final Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra(EXTRA_STATUS, status.name());
						bcast.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(bcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever the last load or setCurrentPlaylist call left in
				// place.
				Playlist original = currentPlaylist;
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist expanded = null;
					String origId = original.id;
					// Each id defaults to 0, which is not a valid resource id, so the request has
					// to name all four string-array resources.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent
							.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a name that is not empty, but a null name
					// passes this test; for example, the flag set to true with no name leads to a
					// save attempt that savePlaylist turns into ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expanding so that a cancel or onDestroy
							// on the main thread can reach it. The new playlist keeps the
							// original's id and title and copies its other metadata.
							expander = new Playlist.PlaylistExpander(
									original.id,
									original.title);
							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								expander.author = original.author;
								expander.imageUrl = original.imageUrl;
								expander.description = original.description;
								expander.link = original.link;
								expanded = expander
										.expand(files, titles,
												descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation is checked before success, so a cancelled expander discards
					// whatever build() returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// swapped for it.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							final Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							bcast.putExtra(EXTRA_PLAYLIST_ID,
									expanded.id);
							broadcaster.sendBroadcast(bcast);
						}
						// The save runs within the same worker call, after the expanded broadcast,
						// and sets the status to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a missing name ends in
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, ahead of the queue, so a cancel reaches
		// the work in progress instead of waiting behind it. The cancel intent is still handed on
		// to the queue, where onHandleIntent ignores it.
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
	
	/**
	 * A new loader wraps the playlist only to write it, and it replaces the loader field so that a
	 * cancel can reach it. Only IOException is caught; on that, or on a null playlist or name, the
	 * status becomes ERROR_SAVING and an error broadcast carries the file name.
	 */
	private void savePlaylist(Playlist playlist, final String fileName) {
		boolean saved = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Returns the playlist only when the file loads, the loader is neither cancelled nor failed,
	 * and the data is fresh enough; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(final String fileName,
			final long maxAgeMilliSecs) {
		Playlist result = null;
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so age is measured from when the request started. For
				// example, a max age of 86,400,000 and a timestamp 90,000,000 ms before now give
				// an age of 90,000,000, which is over the limit, so the result is STALE and null.
				// A timestamp later than now gives a negative age, which is also STALE unless the
				// limit is 0 or less.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long age = now - loader.timestamp;
						if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
							result = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(result);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
				return result;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(errorStatus);
		}
		return result;
	}

	/**
	 * The status extra takes the field's current value, so callers set the error status before
	 * calling; the file name and id are added only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			bcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(bcast);
	}

	private void broadcastPlaylistSaved(final String fileName) {
		final Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(bcast);
	}

}
