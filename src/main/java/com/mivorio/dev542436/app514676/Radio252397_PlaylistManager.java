/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests act at once from onStartCommand. Each step sets a status that setStatus
 * stores both in the volatile field and in private shared preferences, so that readStatus,
 * isLoading, isExpanding and isSaving can query it from other components. Results go out as local
 * broadcasts, but the playlist object is handed over through the static currentPlaylist. EXPAND
 * and SAVE read currentPlaylist, and a successful LOAD or EXPAND replaces it. The loader and
 * expander fields hold the job in progress so that a cancel or onDestroy can reach it.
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

public class Radio252397_PlaylistManager extends IntentService {
	/**
	 * Shared across the process; set by setCurrentPlaylist or by a successful LOAD or EXPAND, and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * sendError copies its name into every error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save, replaced by each of them, kept so that onStartCommand
	 * and onDestroy can cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand, and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age check, so the
	 * file's timestamp is ignored.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.action.LOAD", null, context, Radio252397_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Reads current status for playlist manager
	 *
	 * @return Status for manager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when no status has been written yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				final String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(value);
			}
		}
		return result;
	}

	public Radio252397_PlaylistManager() {
		super("Radio252397_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.";
	}

	/**
	 * Hook up current playlist that may have been loaded elsewhere
	 *
	 * @param playlist Current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and isSaving below counts it as saving too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel work in progress as if [Cancel] was pressed; a running save is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, even during a save.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored without any status change.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if ("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
			Playlist playlist;
			// Without the extra the limit is one day (86,400,000 ms); createLoadIntent passes 0 to
			// turn the check off.
			final long maxAge = intent.getLongExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			// An empty or missing filename fails at once with ERROR_LOADING, before any loader is
			// created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAge);
				// Abort if cancel button was pressed or we got killed (!)
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
				} else {
					// A null result covers NOT_FOUND, STALE, ERROR_LOADING and a failed load, so
					// the broadcast carries the current status name for receivers to tell them
					// apart.
					if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Directly hand over result in a static variable since it's an in-process service
							Radio252397_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
		} else if ("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// EXPAND works on whatever playlist LOAD or setCurrentPlaylist left behind; with none
			// it fails with ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
			} else {
				String playlistId = playlist.id;
				// Resource ids of the string arrays handed to the expander; each is 0 when its
				// extra is absent.
				int files = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", 0);
				int titles = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptions = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypes = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String saveFilename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
				boolean save = false;
				// The save flag is read only when the filename is not the empty string; a null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(saveFilename)) {
					save = intent.getBooleanExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}

				Playlist expanded = null;
				// A cancel that arrived before this point stops the expand before any expander is
				// built.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expanding so that a CANCEL arriving
							// during expand can reach it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] filesArray = res.getStringArray(files);
								String[] titlesArray = res.getStringArray(titles);
								String[] descriptionsArray = res.getStringArray(descriptions);
								String[] trackTypesArray = res.getStringArray(trackTypes);
								// The source playlist's artist, genre, album and image are carried
								// onto the expander before it builds the result.
								expander.artist = playlist.artist;
								expander.genre = playlist.genre;
								expander.album = playlist.album;
								expander.imageUrl = playlist.imageUrl;
								expanded = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
				}
				// Abort if cancel button was pressed or we got killed (!)
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
				} else {
					if (expanded != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, which is also published
						// through currentPlaylist below.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Directly hand over result in a static variable since it's an in-process service
							Radio252397_PlaylistManager.currentPlaylist = expanded;
							broadcast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, saveFilename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				}
			}
		} else if ("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE writes whatever currentPlaylist holds; with none, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancel here so it takes effect while onHandleIntent is still busy
		if (intent != null) {
			if ("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// The flag is set first so that the worker sees the cancel even when no loader or
				// expander exists yet.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Ending the service leads to onDestroy and its own cancellation checks.
				stopSelf();
			}
		}
		// The CANCEL intent still goes through super and is queued, and onHandleIntent then
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Abort if cancel button was pressed or we got killed (!)
				if (loader.isCancelled() || loader.hasFailed()) {
					return result;
				}
				// Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before now, age
				// exceeds maxAge and the load ends as STALE; a timestamp later than now gives a
				// negative age and is also STALE.
				long age = now - loader.timestamp;
				// A max age of 0 or negative numbers means: don't do any checks and pretend the file was freshly made
				if (maxAge > 0  && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService gets the loaded playlist before the caller broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and null is
				// returned.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, so a CANCEL during the save reaches it, while
			// onDestroy leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the field and the stored preference in step; commit writes synchronously, so
	 * readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void sendPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void writeStatus(String identifier, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(identifier, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the current status field, so callers set the failure status before
	 * calling this.
	 */
	private void sendError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
