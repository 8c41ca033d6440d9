/*
 * Runs playlist jobs (LOAD, EXPAND, SAVE) as an IntentService, so each queued intent is handled in
 * turn on one worker thread by onHandleIntent. Every status change is written to SharedPreferences
 * with a synchronous commit, so the static readers such as isLoading can query progress from other
 * components without a service instance. Results reach receivers as LocalBroadcastManager
 * broadcasts, and the loaded or expanded playlist is kept in a static field that the SAVE and
 * EXPAND actions read back. CANCEL is acted on in onStartCommand, which runs on the main thread,
 * by setting flags that the worker checks after each long step.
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

public class Radio252349_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist. It
	 * is replaced only after a successful load or expand, and it is the input for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus. broadcastError reads it for its
	 * STATUS extra, so the status must be set before that call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Radio252349_PlaylistManager() {
		super("Radio252349_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, because that check only runs when
	 * maxAgeMillisec > 0. Without this extra, onHandleIntent uses a default of one day instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.action.LOAD", null, context, Radio252349_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Returns null for a cancelled or failed loader, a stale file, a missing file or an I/O error.
	 * Only the stale, missing and I/O cases change the status here, so a plain loader failure
	 * leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisec) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return result;

		try {
			// The time is taken before the load, so age is measured from the start of the request,
			// not from its end.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, fileName);

			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				return result;

			// Example: with a max age of 86,400,000 ms and a file stamped 90,000,000 ms before
			// now, age exceeds the limit and the result is STALE. A timestamp in the future gives
			// a negative age, which is also STALE.
			long age = now - playlistLoader.timestamp;
			if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}

			result = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService gets the playlist here, before onHandleIntent replaces currentPlaylist
			// and sends PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(result);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Static so it can be called from any component. It returns UNKNOWN when no status has been
	 * stored yet. It must use the same preferences name as writeStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences app_preferences = context.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager",
				Context.MODE_PRIVATE);

		if (app_preferences != null) {
			if (app_preferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(app_preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		currentPlaylist = loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the status goes SAVING, then either SAVED with a PLAYLIST_SAVED
	 * broadcast or ERROR_SAVING after an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;

		try {
			playlistLoader.save(this, fileName);

			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
			return;

		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
		return;
	}

	/**
	 * Sets the field first, then persists it, so broadcastError and the static readers agree on
	 * the value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadCast = new Intent();
		broadCast.setAction("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadCast.addCategory(Intent.CATEGORY_DEFAULT);
		broadCast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
		// send intent via broadcaster
		broadcastManager.sendBroadcast(broadCast);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// the new value.
				edit.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadCast = new Intent();
		broadCast.setAction("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.broadcast.ERROR");
		broadCast.addCategory(Intent.CATEGORY_DEFAULT);
		broadCast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadCast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadCast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		// send intent via broadcaster
		broadcastManager.sendBroadcast(broadCast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading and as saving too, so isLoading and isSaving both report true
	 * for the whole expand job.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every broadcast method uses broadcastManager, so none of them can run before onCreate.
	 */
	public void onCreate() {
		super.onCreate();

		// Create the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy() {
		// The loader is not cancelled during SAVING, so a save that is under way is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if ("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored before the file name is validated, so isLoading reports true as
			// soon as the job starts.
			setStatus(PlaylistStatus.LOADING);

			final String fileName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
			// If the extra is missing, the default max age is 1000 * 60 * 60 * 24 = 86,400,000 ms,
			// which is one day.
			final long maxAgeMillisec = intent.getLongExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000l * 60 * 60 * 24);

			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist playlist = loadPlaylist(fileName, maxAgeMillisec);
			// Checked after loading, because the cancelled flag or a loader cancel can be set from
			// the main thread while the load runs.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadCast = new Intent();
					broadCast.setAction("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadCast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast is sent, so a receiver that
					// calls getCurrentPlaylist sees the new playlist.
					currentPlaylist = playlist;
					broadCast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
					broadCast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					// send intent via broadcaster
					broadcastManager.sendBroadcast(broadCast);
				}
			} else {
				Intent broadCast = new Intent();
				broadCast.setAction("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadCast.addCategory(Intent.CATEGORY_DEFAULT);
				// The STATUS extra tells receivers why loading failed: NOT_FOUND, STALE,
				// ERROR_LOADING, or still LOADING after a plain loader failure.
				broadCast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
				broadCast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
				// send intent via broadcaster
				broadcastManager.sendBroadcast(broadCast);
			}

			return;
		}

		// EXPAND needs a currentPlaylist. Without one it fails with ERROR_EXPANDING and an error
		// broadcast that carries no ids.
		if ("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist;
			Playlist expandedPlaylist = null;
			if ((playlist = currentPlaylist) != null) {
				String playlistId = playlist.id;
				{
					final int filesResourceId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");

					final boolean saveAfterExpanding;
					// Only an empty file name turns saving off. A null name still asks for a save,
					// and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(fileName) &&
							intent.getBooleanExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources r = getResources();
						if (r != null) {
							// The new expander takes the id and title of the current playlist, and
							// the lines below copy its artist, album, genre and image over.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] files = r.getStringArray(filesResourceId);
								final String[] titles = r.getStringArray(titlesResourceId);
								final String[] descriptions = r.getStringArray(descriptionsResourceId);
								final String[] trackTypes = r.getStringArray(trackTypesResourceId);

								playlistExpander.artist = playlist.artist;
								playlistExpander.album = playlist.album;
								playlistExpander.genre = playlist.genre;
								playlistExpander.imageUrl = playlist.imageUrl;

								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expand returns, so a cancel that arrives during expansion ends
					// the job before any state or broadcast changes.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null)
						setStatus(PlaylistStatus.EXPANDED);
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

						return;
					}

					// AudioService gets the expanded playlist; currentPlaylist is
					// replaced only after this.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadCast = new Intent();
						broadCast.setAction("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadCast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadCast.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						// send intent via broadcaster
						broadcastManager.sendBroadcast(broadCast);
					}

					// The save runs after the PLAYLIST_EXPANDED broadcast, so the status moves
					// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			return;
		}

		if ("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If nothing has been loaded, currentPlaylist is null and savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME"));
			return;
		}

		if ("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.action.CANCEL".equals(action)) {
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);

		final String action = intent.getAction();
		if ("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;

			if (playlistLoader != null && playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (playlistExpander != null)
				playlistExpander.cancel();

			stopSelf();
		}

		// The CANCEL intent still goes to super here, which queues it, and onHandleIntent then
		// just returns for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Volatile for the same reason as playlistLoader: the worker assigns it, and the main thread
	 * cancels it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
}
