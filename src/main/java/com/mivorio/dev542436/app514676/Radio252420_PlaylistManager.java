/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the latest playlist in a static field shared by all instances. Each request records its
 * progress as a PlaylistStatus in shared preferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can be queried from any component without a service reference. Results go
 * out as local broadcasts carrying the status name, filename or playlist id, and successful loads
 * and expansions also notify AudioService directly. A CANCEL request is caught in onStartCommand
 * on the main thread, which flags the running loader or expander before the queued work reaches
 * it.
 */
package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev542436.app514676.Playlist.PlaylistExpander;
import com.mivorio.dev542436.app514676.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252420_PlaylistManager extends IntentService {
	/**
	 * The ACTION_ and BROADCAST_ strings all begin with the text getActionPrefix returns, so
	 * receivers can match on that prefix; the EXTRA_ keys use a shorter prefix without the
	 * Radio252420 segment.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Must stay equal to the literal in getStatus, which reads the status without a service
	 * instance; if the two differ, saved and read status diverge.
	 */
	private String prefsName = "com.mivorio.dev542436.app514676.Radio252420.PlaylistManager";
	/**
	 * Set in onCreate, which runs before any onHandleIntent call, so every broadcast helper can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Static so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty; written by the two broadcast helpers and setCurrentPlaylist, read by SAVE
	 * and EXPAND.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Once set by a CANCEL it stays true for the rest of this instance, so later LOAD and EXPAND
	 * requests in the same queue report cancelled.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio252420_PlaylistManager() {
		super("Radio252420_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; the 24-hour
	 * default in onHandleIntent applies only to intents without this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio252420_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns the playlist only when loading succeeded and the file is fresh enough; after a
	 * cancelled or failed load it returns null without touching status, which then stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		loader = new PlaylistLoader();
		if (loader == null)
			return null;

		Playlist playlist = null;
		// The FileNotFoundException handler must come before the IOException one because it is a
		// subclass; a missing file gives NOT_FOUND, any other I/O error ERROR_LOADING.
		try {
			// Age is measured from before the load starts, so time spent reading does not count
			// against the limit.
			long currentDateTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Example: a timestamp two hours old gives millisAge 7,200,000, within a max of
				// 86,400,000, so FRESH; a timestamp in the future gives a negative age, STALE
				// whenever maxAgeMillis is positive.
				long millisAge = currentDateTime - loader.timestamp;
				// a max age of zero or less accepts a playlist of any age
				if (maxAgeMillis <= 0 || (millisAge >= 0 && millisAge <= maxAgeMillis)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, but currentPlaylist is set only later by
					// broadcastPlaylistLoaded, and only if no cancel is seen first.
					AudioService.onPlaylistLoaded(playlist);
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
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, giving UNKNOWN when nothing is stored yet; a stored
	 * string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev542436.app514676.Radio252420.PlaylistManager",
				MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					status.name()));
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Each of these checks reads the persisted status once, so it reflects the last status
	 * committed by whichever instance ran most recently.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saver, so it is left alone to let the save
		// finish; an expander still pending or running is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename fails at once with ERROR_SAVING, and the
		// error broadcast omits the filename extra when it is null.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The save goes through a loader built around the playlist and kept in the shared field,
		// which is what onDestroy inspects.
		loader = new PlaylistLoader(playlist);
		if (loader == null)
			return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist, so the persisted status
				// changes before the filename is even read.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 86,400,000 ms; intents from createLoadIntent always
				// carry 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000); // default maximum age of 24 hours
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel may arrive while loading runs; any of these three flags turns the
				// result into CANCELLED_LOADING, even when a playlist was read.
				if (cancelled
						|| ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null playlist here means stale, missing, unreadable or failed; receivers tell
				// these apart by the status extra (STALE, NOT_FOUND, ERROR_LOADING, or LOADING
				// when the loader reported failure).
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the static current playlist, so a LOAD must have succeeded
				// earlier or setCurrentPlaylist been called; otherwise the error broadcast carries
				// neither filename nor id.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = oldPlaylist.id;
				// Missing resource ids default to 0, which getStringArray rejects with
				// Resources.NotFoundException, not caught here.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty string turns saving off here; a null filename with the flag set
				// reaches savePlaylist, which answers with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					Resources resources = this.getResources();
					if (resources != null) {
						expander = new PlaylistExpander(oldPlaylist.id,
								oldPlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							expander.author = oldPlaylist.author;
							expander.description = oldPlaylist.description;
							expander.copyright = oldPlaylist.copyright;
							expander.imageUrl = oldPlaylist.imageUrl;
							expandedPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expand because a CANCEL handled on the main thread may have called
				// expander.cancel() while it ran.
				if (((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Gets the expanded playlist; currentPlaylist is only replaced by
					// broadcastPlaylistExpanded below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Replaces currentPlaylist and notifies receivers before the optional save, so
				// EXPANDED is broadcast even if saving then fails.
				if (expandedPlaylist != null) {
					broadcastPlaylistExpanded(expandedPlaylist);
				}

				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}

	/**
	 * Keeps the in-memory field and the persisted copy in step; broadcasts read the field, the
	 * static queries read the preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(prefsName,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously on the worker thread, so a getStatus call made after
				// this returns sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every failure shares this one action, so the status name tells receivers which stage
		// failed or was cancelled.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null)
			return;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist
		// gets the playlist named by the id extra.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null)
			return;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Runs on the main thread before the intent is queued, letting CANCEL reach a loader or
	 * expander that onHandleIntent is still running; the CANCEL intent itself is still queued and
	 * does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf asks the framework to stop the service, after which onDestroy cancels a
				// loader or expander still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
