/*
 * An IntentService that loads, expands and saves playlists on its worker thread, stores each
 * step's status in SharedPreferences and reports results through local broadcasts. LOAD reads a
 * file through PlaylistLoader. EXPAND builds a new playlist from string-array resources with
 * PlaylistExpander. SAVE writes the current playlist. The static currentPlaylist links the
 * actions: a successful load or expand replaces it, and later EXPAND and SAVE requests work on it.
 * CANCEL is caught in onStartCommand on the main thread, which sets flags that the worker checks
 * once a load or expansion has returned.
 */
package com.mivorio.dev542436.app514676;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev542436.app514676.Playlist.PlaylistExpander;
import com.mivorio.dev542436.app514676.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252369_PlaylistManager extends IntentService {
	/**
	 * Also used as the SharedPreferences file name that holds the persisted status.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev542436.app514676" + ".Radio252369." + "PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	private static final String INTENT_STRING_EXTRA_FILENAME = "com.mivorio.dev542436.app514676" + ".PlaylistManager.extra.FILENAME";
	private static final String INTENT_STRING_EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676" + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String INTENT_STRING_EXTRA_STATUS = "com.mivorio.dev542436.app514676" + ".PlaylistManager.extra.STATUS";
	private static final String INTENT_INT_EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676" + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String INTENT_INT_EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676" + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String INTENT_INT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_INT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String INTENT_BOOL_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast actions:
	private final static String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast.";
	static final String BROADCAST_ACTION_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	static final String BROADCAST_ACTION_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Statics
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio252369_PlaylistManager.class);
		intent.putExtra(INTENT_STRING_EXTRA_FILENAME, fileName);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so files loaded this
		// way are never reported STALE.
		intent.putExtra("com.mivorio.dev542436.app514676" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // Milliseconds.
		return intent;
	}

	/**
	 * Static, so it is shared by every instance of the service and outlives a single run within
	 * the process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Radio252369_PlaylistManager() {
		super("Radio252369_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saver created by savePlaylist, so this check
		// keeps a running save from being marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) { // Loading...
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) { // Expanding...
			expander.cancel();
		}

		super.onDestroy();
	}

	// Status persistence (using SharedPreferences):
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX,
				Activity.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored text must be the name of a PlaylistStatus constant, as written by
			// saveStatus.
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	// Sets the playlist that the EXPAND and SAVE actions work on:
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService runs intents one at a time, so a CANCEL left to onHandleIntent would
			// only run after the current task. Handling it here reaches the task that is already
			// running.
			if (Radio252369_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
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
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String fileName = intent.getStringExtra(INTENT_STRING_EXTRA_FILENAME);

			// If the extra is missing, the default is one day: 24*60*60*1000 = 86,400,000 ms.
			final long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev542436" + ".app514676" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);

			Playlist playlist = null;
			if (fileName != null && !"".equals(fileName)) {
				playlist = loadPlaylist(fileName, maxAgeMilliseconds);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// Cancellation is checked only after loadPlaylist returns, so a cancelled load reports
			// CANCELLED_LOADING even if the file was read.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			} else {
				if (playlist != null) {
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_ACTION_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the shared playlist that EXPAND and SAVE
						// use.
						currentPlaylist = playlist;
						loadedIntent.putExtra(INTENT_STRING_EXTRA_FILENAME, fileName);
						loadedIntent.putExtra(INTENT_STRING_EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING if the loader reported failure without
					// throwing.
					notLoadedIntent.putExtra(INTENT_STRING_EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(INTENT_STRING_EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The playlist is read once, so the whole expansion works on one instance even if it
			// is replaced meanwhile.
			final Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlistToExpand.id;
			// Callers must supply all four resource ids, because each one is passed to
			// getStringArray.
			final int filesResId = intent.getIntExtra(
					INTENT_INT_EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(
					INTENT_INT_EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent
					.getIntExtra(
							INTENT_INT_EXTRA_DESCRIPTIONS_RES_ID,
							0);
			final int trackTypesResId = intent
					.getIntExtra(
							INTENT_INT_EXTRA_TRACK_TYPES_RES_ID,
							0);
			final String fileName = intent
					.getStringExtra(INTENT_STRING_EXTRA_FILENAME);
			// A null file name passes this test; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			final boolean save = !"".equals(fileName)
					&& intent
					.getBooleanExtra(
							INTENT_BOOL_EXTRA_SAVE_AFTER_EXPANDING,
							false);
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null) {
				final Resources r = getResources();
				if (r != null) {
					expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
					if (expander != null) {
						final String[] files = r.getStringArray(filesResId);
						final String[] titles = r.getStringArray(titlesResId);
						final String[] descriptions = r
								.getStringArray(descriptionsResId);
						final String[] typesStrings = r
								.getStringArray(trackTypesResId);
						// The volatile field is read once so the copied metadata and the expand
						// call use the same expander.
						final PlaylistExpander currentExpander = expander;
						currentExpander.description = playlistToExpand.description;
						currentExpander.imageUrl = playlistToExpand.imageUrl;
						currentExpander.author = playlistToExpand.author;
						currentExpander.link = playlistToExpand.link;
						playlist = currentExpander.expand(files, titles, descriptions,
								typesStrings).build();
					}
				}
			}
			// Checked after expand returns: a cancelled expansion reports CANCELLED_EXPANDING and
			// does not publish or save its result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the new playlist before listeners receive the EXPANDED
					// broadcast.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent
								.setAction(BROADCAST_ACTION_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(
								INTENT_STRING_EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// When saving follows expansion, the status moves from EXPANDED to SAVING and
					// then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent
					.getStringExtra(INTENT_STRING_EXTRA_FILENAME);
			// If no playlist has been loaded or expanded yet, currentPlaylist is null and
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Will be handled by onStartCommand.
		}
	}

	// Loads the playlist from the given file. Returns null if loading was
	// cancelled or failed, or if maxAgeMilliseconds is positive and the file
	// is older than that.
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist ret = null;
		this.loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading starts, so the age is measured from the start
				// of the request.
				long now = System.currentTimeMillis();

				loader.load(this, fileName);

				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or aborted.
				} else {
					long age = now - loader.timestamp;
					// A negative age, meaning a timestamp in the future, also counts as stale. For
					// example, with a maximum of 86,400,000 ms, a file written 90,000,000 ms
					// earlier is STALE and null is returned.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						ret = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the loaded playlist before onHandleIntent
						// broadcasts LOADED.
						AudioService.onPlaylistLoaded(ret);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			// Set again here so the save that follows an EXPAND is also reported as SAVING.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which is why onDestroy skips cancelling the loader while
			// the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				// Only a successful save returns here. A null playlist, an empty or null name, or
				// an IOException all reach the error block below.
				return;
			} catch (IOException e) {
				// Fall through.
				e.printStackTrace();
			}
		}
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so callers must call setStatus before this method for the
		// broadcast to carry the right outcome.
		intent.putExtra(INTENT_STRING_EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(INTENT_STRING_EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(INTENT_STRING_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_ACTION_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(INTENT_STRING_EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Activity.MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so getStatus called from another component right
				// after this sees the new value.
				editor.commit();
			}
		}
	}
}
