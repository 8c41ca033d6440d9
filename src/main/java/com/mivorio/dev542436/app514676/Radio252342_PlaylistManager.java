/*
 * Runs playlist loading, expanding and saving as queued work on an IntentService worker thread,
 * one intent at a time, and reports each outcome through local broadcasts. onHandleIntent
 * dispatches by action. A load reads a file through a PlaylistLoader, an expand merges resource
 * string arrays into the current playlist with a PlaylistExpander, and a save writes the current
 * playlist through a loader. Every status change goes through setStatus, which stores it in a
 * field and in shared preferences, so the static isLoading, isSaving and isExpanding checks can
 * read it from any context.
 */
package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252342_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors the persisted status for this instance; broadcastError and the not-loaded broadcast
	 * read it, so it must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread cancel the loader and
	 * expander that the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist; an expand works on whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel intent in onStartCommand, and checked by the load and expand branches.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	private final static String PREFIX = "com.mivorio.dev542436.app514676.Radio252342.PlaylistManager.";
	private final static String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.";
	private final static String PREFS_NAME = "com.mivorio.dev542436.app514676.Radio252342.PlaylistManager";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PREF_KEY_STATUS = "STATUS";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	public Radio252342_PlaylistManager() {
		super(Radio252342_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Builds a load intent with a maximum age of 0, which turns off the staleness check in
	 * loadPlaylist so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String userPlaylistFilename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio252342_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, userPlaylistFilename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
	}

	/**
	 * Returns the loaded playlist, or null when the loader is cancelled or fails or the file is
	 * stale, missing or unreadable; STALE, NOT_FOUND or ERROR_LOADING records which case applied.
	 * A successful load is passed to AudioService before returning.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader == null) { return playlist;}
		try {
			// Taken before the load, so time spent reading does not count toward the age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) { return playlist; }
			final long age = now - loader.timestamp;
			// A timestamp in the future gives a negative age and also counts as stale. Example:
			// maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms before now gives age
			// 90,000,000, which exceeds the limit, so status becomes STALE and null is returned.
			if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught ahead of the general IOException, so a missing file
			// is reported as NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status last written by setStatus in any instance, and returns UNKNOWN when nothing
	 * has been stored yet; the stored string is an enum name that valueOf turns back into the
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_KEY_STATUS)) {
				final String statusName = preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a loader built around it; a null playlist or a null or empty
	 * filename fails at once with ERROR_SAVING. Success broadcasts the filename as saved, and an
	 * IOException broadcasts an error carrying ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) { return; }
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeping the field and the preference in step lets static callers see progress made on the
	 * worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_KEY_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);		
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences == null) { return; }
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) { return;	}
		editor.putString(key, value.name());
		// commit writes synchronously, so the new status is already stored when the following
		// broadcast goes out.
		editor.commit();
	}
	
	/**
	 * The broadcast carries the current status name, so callers set the failure status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (currentPlaylistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isExpanding(ContextWrapper contextWrapper) { return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING); }

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, and intents are handled only after onCreate
		// has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops a pending or running loader unless a save is under way, which leaves a write in
	 * progress to finish; a pending or running expander is always cancelled.
	 */
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {	expander.cancel(); }
		}
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null) {	return; }
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra gives a one-day limit, 1000*60*60*24 = 86,400,000 ms; intents from
			// createLoadIntent carry 0 instead.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// A cancel can arrive during the load, so the cancellation flags are checked
			// afterwards and take precedence over any playlist that was returned.
			boolean isLoaderCancelled = ((loader != null) && (loader.isCancelled()));
			boolean isExpanderCancelled = ((expander != null) && (expander.isCancelled()));			
			if ((cancelled) || (isLoaderCancelled) || (isExpanderCancelled)) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The loaded playlist becomes the current one before the broadcast is sent, so a
			// receiver calling getCurrentPlaylist sees it.
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// A null result reports the status loadPlaylist left, such as STALE or NOT_FOUND,
				// so the receiver can tell why nothing was loaded.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once, so the expand works on a fixed playlist even if the static field is
			// replaced meanwhile.
			final Playlist originalPlaylist = currentPlaylist;
			Playlist mergedPlaylist = null;
			if (originalPlaylist != null) {
				final String currentPlaylistId = originalPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);			
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);			
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);			
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String userPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so saving then depends only on the
				// extra, and savePlaylist reports it as ERROR_SAVING.
				final boolean saveAfterExpanding = ((!"".equals(userPlaylistFilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if ((originalPlaylist != null) && (getResources() != null)) {
					this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
					if (this.expander != null) {
						final String[] files = getResources().getStringArray(filesResId);
						final String[] titles = getResources().getStringArray(titlesResId);
						final String[] descriptions = getResources().getStringArray(descriptionsResId);
						final String[] types = getResources().getStringArray(typesResId);
						// The expander starts from the original id and title and is given the
						// remaining metadata here, so the merged playlist keeps it.
						this.expander.description = originalPlaylist.description;
						this.expander.imageUrl = originalPlaylist.imageUrl;
						this.expander.author = originalPlaylist.author;
						this.expander.link = originalPlaylist.link;
						mergedPlaylist = expander.expand(files, titles, descriptions, types).build();			
					}
				}
				// An expand cancelled midway may still have built a result; that result is
				// discarded and reported as CANCELLED_EXPANDING.
				if ((this.expander != null) && (this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				if (mergedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears of the merged playlist first, and the static current
					// playlist is replaced just before the broadcast goes out.
					AudioService.onPlaylistExpanded(mergedPlaylist);
					if (mergedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = mergedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, mergedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs within this same intent, so status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding == true) {
						savePlaylist(mergedPlaylist, userPlaylistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else {
				// There is no current playlist to expand, so the error carries neither a filename
				// nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current, whether it came from a load, an expand or
			// setCurrentPlaylist.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread because onHandleIntent would see the cancel only after
		// the running job finished; the volatile fields let the worker thread see the change.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
			if (expander != null) { expander.cancel(); }
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
