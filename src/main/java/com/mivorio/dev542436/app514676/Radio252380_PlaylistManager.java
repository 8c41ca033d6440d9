/*
 * Runs playlist load, expand and save requests one at a time on a background worker. Each intent's
 * action names the request, and its extras carry the filename, age limit and string-array resource
 * ids. Each step records a PlaylistStatus both in the instance field and in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read progress
 * without a service instance. Results go out as local broadcasts. The current playlist lives in
 * one static field that LOAD and EXPAND replace and EXPAND and SAVE read, so EXPAND or SAVE needs
 * a prior LOAD or setLoadedPlaylist. CANCEL is caught in onStartCommand, which raises volatile
 * flags that the worker checks.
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

public class Radio252380_PlaylistManager extends IntentService {
	public Radio252380_PlaylistManager() {
		super("Radio252380_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the status last persisted by setStatus; until anything has been written it returns
	 * UNKNOWN, so other components see UNKNOWN before the first request.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expansion reads the
	 * loaded playlist and may end in a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled because every broadcast helper sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs after stopSelf from a CANCEL or once the IntentService queue is empty; a save in
	 * progress is left to finish because its loader is not marked cancelled.
	 */
	@Override
	public void onDestroy() {
		// Stop loading if in progress, and we aren't saving
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Stop expanding if in progress
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order, so LOAD,
	 * EXPAND and SAVE never overlap within this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
				// Without this extra a load accepts a file up to 1000*60*60*24 = 86,400,000 ms
				// (one day) old; createLoadIntent sends 0 instead, which turns the age check off.
				final long maxAge = intent.getLongExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a result: the flag set by onStartCommand, or a
					// cancelled loader or expander, turns any outcome into CANCELLED_LOADING. A
					// null playlist without cancellation is reported with whatever status
					// loadPlaylist left, such as STALE or NOT_FOUND.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						broadcastNotLoaded(filename);
					}
				} else {
					// A null or empty filename is rejected before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist stored by an earlier load or setLoadedPlaylist;
				// with none stored it fails at once with ERROR_EXPANDING.
				final Playlist playlistIn = Radio252380_PlaylistManager.loadedPlaylist;
				if (playlistIn != null) {
					// Determine the playlist ID for later reference
					Playlist playlist = null;
					String loadedPlistId = playlistIn.id;

					// Read resource ids needed for expansion
					final int filesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// Determine if we should save the expanded playlist
					final String filename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Saving needs the flag and a non-empty filename; a null filename still passes
					// here, and savePlaylist then turns it into ERROR_SAVING.
					saveAfterExpanding = saveAfterExpanding && !"".equals(filename);

					// A CANCEL that arrived earlier stops the expansion before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlistId);
						return;
					} else {
						// We need the resource strings
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it from
							// another thread while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(playlistIn.id, playlistIn.title);
							if (playlistExpander != null) {
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descrResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The four arrays are passed as read, in the order files, titles,
								// descriptions, track types.
								playlist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Publish intent and broadcast as appropriate
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlistId);
					} else if (playlist != null) {
						// Status is set and AudioService told before the broadcast, and the
						// broadcast stores the new playlist statically, so receivers see the
						// expanded list and the save that follows writes it.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
				// SAVE writes whatever playlist is currently held statically; savePlaylist reports
				// ERROR_SAVING if none is held or the filename is missing.
				Playlist playlist = Radio252380_PlaylistManager.loadedPlaylist;
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.action.CANCEL".equals(action)) {
				// The service will receive a new intent with the cancel action; we'll stop things in onStartCommand() below.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy with an earlier request instead of waiting its turn. The CANCEL intent
	 * still goes to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.action.CANCEL".equals(action)) {
				// These writes are read by the worker thread, which is why the flag and the loader
				// and expander fields are volatile.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Age is measured from the time taken before the load began. Example: with maxAgeMillis
	 * 86,400,000 and a file stamped 90,000,000 ms before now, plistAge exceeds the limit, status
	 * becomes STALE and null is returned. A timestamp later than now gives a negative age and is
	 * also STALE, unless maxAgeMillis is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist plist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long plistAge = 0;
					plistAge = now - playlistLoader.timestamp;
					if (maxAgeMillis <= 0 || (plistAge >= 0 && plistAge <= maxAgeMillis)) {
						plist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(plist);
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
		return plist;
	}

	/**
	 * Reuses the playlistLoader field for writing, so onDestroy sees status SAVING and leaves it
	 * running. Each outcome ends in a broadcast: PLAYLIST_SAVED, or ERROR with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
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
	}

	/**
	 * Each change is written through with commit, which blocks until stored, so readStatus in
	 * another component sees it before the following broadcast goes out.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", this.status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Stores the playlist statically before sending, so a receiver calling getLoadedPlaylist gets
	 * this playlist; a null playlist sends nothing and leaves the stored one unchanged.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		Radio252380_PlaylistManager.loadedPlaylist = playlist;
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the current status name so receivers can tell cancellation, missing input and I/O
	 * failure apart; filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		Radio252380_PlaylistManager.loadedPlaylist = playlist;
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio252380_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the saved file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.action.LOAD", null, context, Radio252380_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private static Playlist loadedPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
}
