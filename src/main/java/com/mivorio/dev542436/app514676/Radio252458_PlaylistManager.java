/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. The intent's
 * action picks the job, and its extras carry a filename, a max age or resource IDs; loadIntent
 * builds a load request. The current playlist sits in a static field shared by every instance, so
 * an expand or save works on whatever the last successful load or expand left there. Progress is
 * kept as a PlaylistStatus both in a volatile field and in private shared preferences, which lets
 * the static helpers answer from any component without a service instance. A CANCEL intent is
 * caught in onStartCommand on the main thread, so it can reach a job the worker is still running.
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

public class Radio252458_PlaylistManager extends IntentService {
	// intent actions for messaging with other app components
	static final String ACTION_LOAD = "com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.action.LOAD";
	static final String ACTION_CANCEL = "com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.action.SAVE";

	// broadcast actions for posting messages to other app components
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.broadcast.ERROR";

	// names of the intent's extra fields
	static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String PREF_STATUS = "STATUS";

	// Playlist management
	public static final long MAX_AGE_DEFAULT_MILLISECS = 1000 * 60 * 60 * 24;  // = 24 hours = 1 day.

	/**
	 * Static, so it outlives any one service instance; expand and save read it, and a successful
	 * load, a successful expand or setLoadedPlaylist replaces it.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL intent on the main thread and read by the worker; it belongs to this
	 * instance and is never reset, so it lasts until the instance is destroyed.
	 */
	private volatile  boolean cancelled;

	/**
	 * Hold the job in progress so onStartCommand and onDestroy can cancel it from the main thread;
	 * each new load, save or expand replaces the matching field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;


	public Radio252458_PlaylistManager() {
		super("Radio252458_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a file with any timestamp
	 * is accepted, whereas an intent without this extra gets the one-day default.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio252458_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted value rather than the instance field, so any component with a
	 * ContextWrapper can ask. With no stored entry it returns UNKNOWN; a stored string must
	 * exactly match a PlaylistStatus constant name, because valueOf throws
	 * IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			String statusStr = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	// Prefix shared by this service's action and broadcast names.
	public static String getPrefix() {
		return "com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.";
	}

	/**
	 * Returns the playlist only when it is loaded and fresh; every other path returns null and
	 * leaves the reason in status. The clock is read before loading, so load time does not add to
	 * the file's age. With maxAge 86,400,000, a timestamp 25 hours old gives fileAge 90,000,000,
	 * over the limit, so the result is STALE and null; a future timestamp gives a negative age and
	 * is stale too. A cancelled or failed loader leaves status unchanged.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		Playlist loadedPlaylist = null;

		// Stored in the field before loading so a CANCEL or onDestroy on the main thread can mark
		// this loader cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, playlistFileName);

				if (!(loader.isCancelled() || loader.hasFailed())) {
					boolean fresh = true;
					long fileAge = now - loader.timestamp;
					if (maxAge > 0) {
						if (fileAge < 0 || fileAge > maxAge)
							fresh = false;
					}

					// If it's too old, don't load it.
					if (fresh) {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the LOADED broadcast, which
						// onHandleIntent sends later.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return loadedPlaylist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename, otherwise it goes straight to
	 * ERROR_SAVING. While status is SAVING, onDestroy leaves the loader running so the write can
	 * finish.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The field assignment also replaces any loader left by an earlier load in this
			// instance.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Name of the private preferences file holding the status; it equals the action prefix without
	 * its trailing dot.
	 */
	private static String getPrefName() {
		return "com.mivorio.dev542436.app514676.Radio252458.PlaylistManager";
	}

	/**
	 * commit() stores the value before it returns, so a readStatus call made after setStatus sees
	 * the new status.
	 */
	private void savePref(String prefName, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(getPrefName(), Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here because onHandleIntent and every broadcast method use it, and intents are
		// handled only after onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop an unfinished load or expansion, but not a save in progress.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Unlike the loader, the expander is cancelled whatever the status is.
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a missing filename moves
				// the status from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra this is one day; loadIntent always sets 0, which disables the
				// age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is tested before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist came back. An expander that an earlier
					// expand job in this instance left cancelled also counts here.
					if (cancelled ||
							((loader != null) && loader.isCancelled())
						||  ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// Include the playlist filename so receivers can check which one failed.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader failed without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the cached playlist, so a load or expand must have
				// succeeded earlier in this process; otherwise the job ends with ERROR_EXPANDING
				// and a broadcast without filename or id.
				Playlist loadedOrEncodedPlaylist = loadedPlaylist;
				if (loadedOrEncodedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = loadedOrEncodedPlaylist.id;
				Playlist expandedPlaylist = null;
				// Each ID is 0 when its extra is absent; Resources.getStringArray throws
				// Resources.NotFoundException for an ID that names no array.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; with the save flag set, savePlaylist then
				// rejects it and reports ERROR_SAVING after the EXPANDED broadcast.
				boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedOrEncodedPlaylist.id);
					return;
				} else if (loadedOrEncodedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(loadedOrEncodedPlaylist.id, loadedOrEncodedPlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = loadedOrEncodedPlaylist.author;
							expander.copyright = loadedOrEncodedPlaylist.copyright;
							expander.description = loadedOrEncodedPlaylist.description;
							expander.imageUrl = loadedOrEncodedPlaylist.imageUrl;
							expandedPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}

				}

				// Tested before the result so a CANCEL during expansion wins; playlistId was taken
				// earlier so the error can still name the playlist.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the cache means a later SAVE or expand works on the expanded
						// playlist.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs on this worker thread after the EXPANDED broadcast, so
					// receivers get that broadcast before the SAVED or error one.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the cached playlist as it stands, expanded or not; a null cache or
				// filename ends in ERROR_SAVING.
				final Playlist loadedOrRawPlaylist = loadedPlaylist;
				savePlaylist(loadedOrRawPlaylist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle CANCEL here so it takes effect while another intent is still being handled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Flags the running loader and expander as cancelled; the worker sees this the next
			// time the job or onHandleIntent checks them.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Stopping the service triggers onDestroy; super.onStartCommand still queues this
			// CANCEL intent, and onHandleIntent does nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Keeps the status in memory and in the preferences.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		savePref(PREF_STATUS, this.status);
	}

	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		this.loadedPlaylist = loadedPlaylist; // always cache loaded playlist in this class
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		// loadedPlaylist is non-null here because onHandleIntent calls this only after its null
		// check.
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error carries the current status so receivers can tell failures apart; filename
		// and playlist id are added only when known, so receivers must allow either to be absent.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
