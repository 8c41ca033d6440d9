/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus in a volatile field and also
 * commits it to a private preferences file, so the static busy and expanding checks can read it
 * from any context. Results go out as local broadcasts, and a loaded or expanded playlist becomes
 * the static current playlist that EXPAND and SAVE later read. CANCEL is acted on in
 * onStartCommand, ahead of the queued work.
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

public class Radio252442_PlaylistManager extends IntentService {
	private static final String PREFS_FILE = "com.mivorio.dev542436.app514676.Radio252442.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * Assigned in onCreate, so it is null until the service is created; every broadcast path
	 * relies on onCreate having run first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster = null;
	/**
	 * Only a CANCEL intent sets this, and nothing in this class clears it, so later LOAD and
	 * EXPAND jobs on the same instance report cancellation.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * thread replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander playlistBuilder = null;

	/**
	 * Static, so a playlist stored here outlives this service instance and is visible to any later
	 * instance.
	 */
	private static Playlist currentPlaylist;

	public Radio252442_PlaylistManager() {
		super("Radio252442_PlaylistManager");
	}

	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent i = new Intent("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.action.LOAD", null, ctx,
				Radio252442_PlaylistManager.class);
		i.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist, because that check only runs
		// when the max age is above 0.
		i.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/**
	 * Returns null on cancel, loader failure, stale data, a missing file or an I/O error. For the
	 * last three it also sets STALE, NOT_FOUND or ERROR_LOADING; cancel and failure leave the
	 * status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		// Prepares a loader for the required file.
        loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		try {
			long loadStartTime = System.currentTimeMillis();

			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
				return null;

			// Example: with a max age of 86,400,000 ms (one day) and a file stamped 25 hours
			// before the load started, age is 90,000,000, which is above the limit, so the result
			// is STALE. A timestamp later than the start time gives a negative age and is also
			// STALE.
			long age = loadStartTime - loader.timestamp;
			if(maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
				playlist = null;
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, before onHandleIntent stores it as
				// current and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. A stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus statusVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			String name = prefs.getString(PREFS_STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());
			statusVal = PlaylistStatus.valueOf(name);
		}
		return statusVal;
	}

    public static String getPrefix() {
        return "com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, because an EXPAND job may save its result
	 * afterwards.
	 */
	static boolean isBusyLoading(ContextWrapper ctx) {
		PlaylistStatus statusValue = readStatus(ctx);
		return statusValue == PlaylistStatus.LOADING ||
			   statusValue == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper ctx) {
		PlaylistStatus statusValue = readStatus(ctx);
		return statusValue == PlaylistStatus.SAVING ||
			   statusValue == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so a job already running on
		// the worker can see the cancel. The intent is still passed to super and queued, where
		// onHandleIntent ignores it.
		if (intent != null && "com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistBuilder != null) playlistBuilder.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent == null)
			return;

		String action = workIntent.getAction();
		if ("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.action.LOAD".equals(action)) {
			// One day in milliseconds (86,400,000). It is used only when the intent carries no
			// max-age extra.
			final long LOAD_INTERVAL = 1000L * 60L * 60L * 24L;
			Playlist playlist = null;
			setStatus(PlaylistStatus.LOADING);
			String filename = workIntent
					.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
			long maxAgeMilliseconds = workIntent.getLongExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", LOAD_INTERVAL);
			// An empty or missing filename skips loading entirely and reports ERROR_LOADING.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
                playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                if (cancelled || loader != null && loader.isCancelled() || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status carried here tells receivers why nothing was loaded: STALE,
                    // NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed.
                    broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist already see the new playlist.
                        currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
		} else if ("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on whatever a previous LOAD or setCurrentPlaylist left here; without
			// one it reports ERROR_EXPANDING.
			Playlist playlistToExpand = currentPlaylist;
			Playlist playlistExpanded = null;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = playlistToExpand.id;
			// Each resource id defaults to 0 when its extra is missing, and getStringArray then
			// throws Resources.NotFoundException, so callers must supply all four ids.
			int filesResId = workIntent.getIntExtra(
					"com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
					0);
			int titlesResId = workIntent.getIntExtra(
					"com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
					0);
			int descriptionsResId = workIntent.getIntExtra(
					"com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					0);
			int trackTypesResId = workIntent.getIntExtra(
					"com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					0);
			String filename = workIntent
					.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
			// A missing (null) filename still passes the empty-string test; savePlaylist then
			// rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename)
					&& workIntent.getBooleanExtra(
							"com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else {
				Resources resources = playlistToExpand != null ? getResources() : null;
				if (resources != null) {
					playlistBuilder = new Playlist.PlaylistExpander(
                            playlistToExpand.id, playlistToExpand.title);
					if (playlistBuilder != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);

						// The expander constructor takes only id and title, so the genre is copied
						// across separately.
						playlistBuilder.genre = playlistToExpand.genre;

						playlistExpanded = playlistBuilder.expand(files,
								titles, descriptions, trackTypes).build();
					}
				}
			}

			// As in LOAD, cancellation is checked before the null result, so a cancelled expand
			// never reports ERROR_EXPANDING.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlistExpanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlistExpanded);

				if (playlistExpanded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlistExpanded;
					broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", 
                            playlistExpanded.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
				// Saving happens after the EXPANDED broadcast, so the status moves from EXPANDED
				// to SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(playlistExpanded, filename);
			}

		} else if ("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist  = currentPlaylist;
			String filename = workIntent
					.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.action.CANCEL".equals(action)) {
			// Pass, already handled in onStartCommand().
		}
	}

	/**
	 * Replaces the loader field with a wrapper around the playlist, so a CANCEL that arrives
	 * during a save marks this saving loader as cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * STATUS carries the value set just before the call. Filename and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		// A loader whose status is SAVING is left alone, so a save that is under way is not
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistBuilder != null &&
				(playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * The field is updated first and then committed synchronously on the calling thread, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFS_STATUS_KEY, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}
}
