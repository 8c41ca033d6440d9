/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome as a local broadcast. Every step stores its status both in a field and in
 * shared preferences, so other components can poll progress through readStatus and the is* helpers
 * without binding. The static currentPlaylist links the actions: a successful load sets it, expand
 * reads and replaces it, and save writes it out, so expand and save need an earlier load or
 * setCurrentPlaylist. A cancel intent is handled in onStartCommand on the main thread, which flags
 * the service and cancels the loader or expander that is running.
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

public class Radio252363_PlaylistManager extends IntentService {

	public final static String ACTION_PFX = "com.mivorio.dev542436.app514676.Radio252363.PlaylistManager.";
	private final static String EXTRA_PFX = "com.mivorio.dev542436.app514676.PlaylistManager.";
	private final static String ACTION_EXPAND = ACTION_PFX + "action.EXPAND";
	private final static String ACTION_LOAD = ACTION_PFX + "action.LOAD";
	private final static String ACTION_SAVE = ACTION_PFX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PFX + "action.CANCEL";
	private final static String BROADCAST_ERROR = ACTION_PFX + "broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PFX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PFX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PFX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PFX + "broadcast.PLAYLIST_SAVED";
	private final static String EXTRA_FILENAME = EXTRA_PFX + "extra.FILENAME";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PFX + "extra.FILES_RES_ID";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PFX + "extra.PLAYLIST_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PFX + "extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_STATUS = EXTRA_PFX + "extra.STATUS";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PFX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PFX + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PFX + "extra.TITLES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PFX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * One day in milliseconds (1000 × 60 × 60 × 24 = 86,400,000), used when a load intent carries
	 * no max-age extra.
	 */
	private final static long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;
	private final static String PFS_NAME = "com.mivorio.dev542436.app514676.Radio252363.PlaylistManager";
	private final static String PFS_STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance and is shared by the load, expand and save
	 * actions.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread; once set, it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio252363_PlaylistManager() {
		super("Radio252363_PlaylistManager");
	}

	/**
	 * Returns the loaded playlist only when the load is neither cancelled nor failed and its
	 * stored timestamp is at most maxAge old; maxAge of zero or less skips the age check. Example:
	 * with the one-day default, a file saved two days ago gives age 172,800,000 > 86,400,000, so
	 * the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistStore = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (playlistStore != null) {
			try {
				// Taken before loading, so the time the load itself takes does not count toward
				// the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// On a cancelled or failed load the status is left unchanged and null is returned.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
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
		return result;
	}

	/**
	 * Reads the status that setStatus last persisted, or UNKNOWN if none has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pfs =
				contextWrapper.getSharedPreferences(PFS_NAME, MODE_PRIVATE);
		if (pfs != null && pfs.contains(PFS_STATUS)) {
			String statusName = pfs.getString(PFS_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PFX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio252363_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
	 * storage. Otherwise the playlist is wrapped in a loader kept in playlistStore, and the result
	 * is reported as SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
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
	 * commit() writes synchronously, so a readStatus call made right afterwards sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(String pfkey, PlaylistStatus pfvalue) {
		SharedPreferences pfs = getSharedPreferences(PFS_NAME, MODE_PRIVATE);
		if (pfs != null) {
			SharedPreferences.Editor editor = pfs.edit();
			if (editor != null) {
				editor.putString(pfkey, pfvalue.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name travels with every error, so receivers can tell which operation
	 * failed and why; the filename and id extras are added only when they are non-null.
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

	/**
	 * A max age of 0 turns off the staleness check, so any file that loads without error is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio252363_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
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
		// A pending or running load is cancelled, but not while the status is SAVING, so an
		// ongoing save is left to finish.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The method to control what actions to perform based on intent parameters.
	 * Note that we assume that Intent.CATEGORY_DEFAULT is always set so we do
	 * not care about it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each action sets its in-progress status first, so isLoadingOrExpanding and similar
		// checks see it during the work.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge =
						intent.getLongExtra(Radio252363_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist result = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancel during the load gives
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result == null) {
						Intent message = new Intent();
						message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						message.putExtra(EXTRA_STATUS, status.name());
						message.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(message);
					} else {
						if (result != null) {
							Intent message = new Intent();
							message.setAction(BROADCAST_PLAYLIST_LOADED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load.
							currentPlaylist = result;
							message.putExtra(EXTRA_FILENAME, filename);
							message.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(message);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so that a setCurrentPlaylist call during expansion does not
				// swap the source playlist midway.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					// A missing resource extra gives id 0, and Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int arFileId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int arTitleId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int arDescId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int arTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveAs = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A missing filename with the flag set
					// still gives doSave true, and savePlaylist then reports ERROR_SAVING.
					final boolean doSave = !"".equals(saveAs)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist result = null;
					// Checked before any resources are read, so a cancel that came before this
					// request stops the expansion from starting.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the source playlist's id, title, description,
							// author and image URL, then builds a new playlist from the four
							// resource arrays.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] fileList = res.getStringArray(arFileId);
								String[] titleList = res.getStringArray(arTitleId);
								String[] descList = res.getStringArray(arDescId);
								String[] typeList = res.getStringArray(arTypesId);
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								result = playlistExpander.expand(fileList, titleList, descList,
										typeList).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded result, which also becomes
						// currentPlaylist.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent message = new Intent();
							message.setAction(BROADCAST_PLAYLIST_EXPANDED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// request writes the expanded form.
							currentPlaylist = result;
							message.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(message);
						}
						// Saving runs after the expanded broadcast, so receivers get that
						// broadcast first; the status then goes EXPANDED → SAVING → SAVED or
						// ERROR_SAVING.
						if (doSave) {
							savePlaylist(result, saveAs);
							// we don't need to handle errors as the savePlaylist()
							// method broadcasts them automatically
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expand left here; if that is null, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here right now
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the
		// operation in progress at once rather than waiting behind it; the cancel intent is still
		// passed to super and reaches onHandleIntent later.
		boolean cancel =
				intent != null
						&& Radio252363_PlaylistManager.ACTION_CANCEL.equals(intent.getAction());
		if (cancel) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
