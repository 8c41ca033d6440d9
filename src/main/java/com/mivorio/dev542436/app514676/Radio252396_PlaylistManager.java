/*
 * Runs playlist loading, expanding and saving as queued jobs on one background thread. It reports
 * each outcome through local broadcasts and through a status value kept in shared preferences.
 * onHandleIntent dispatches on the intent action: load and save go through a
 * Playlist.PlaylistLoader, and expansion goes through a Playlist.PlaylistExpander. The latest
 * loaded or expanded playlist is held in a static field that all instances share, so a later
 * expand or save works on it. Cancel requests are handled in onStartCommand as soon as they arrive
 * rather than waiting in the queue, and they flag the running loader and expander.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio252396_PlaylistManager extends IntentService {

    /**
     * Maximum playlist age applied when a load intent has no max-age extra: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms, one day.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000;

    private static final String ACTION_PREFIX = "com.mivorio.dev542436.app514676.Radio252396.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Shared preferences file name, which is the action prefix without its trailing dot.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String STATUS_KEY = "STATUS";

    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value passed to setStatus; code outside the service reads the stored copy
     * through readStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared in this class, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so it outlives each service instance; it is replaced after a successful load or
     * expansion and is the input for expand and save.
     */
    private static Playlist currentPlaylist;

    public Radio252396_PlaylistManager() {
        super("Radio252396_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * EXPANDING counts as both loading here and saving in isSaving, because an expansion can go on
     * to save.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Reads the stored status, so it works from any context even when no service instance is
	 * running, and gives UNKNOWN when nothing was stored. Only storeStatus writes the key, always
	 * with name(), so valueOf receives a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so a playlist of any age is
     * accepted; leaving the extra out would apply the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio252396_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    /**
     * While the status is SAVING the loader is not flagged, so a save in progress is not marked
     * cancelled; an active expander is cancelled in every case.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
    }

	/**
	 * Runs on the main thread when the intent arrives, before super queues it, so a cancel takes
	 * effect while another job is still running on the worker thread. The cancel intent is still
	 * passed to super and later reaches onHandleIntent, which ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf ends the service, and onDestroy then runs its own cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				// A null or empty filename fails at once with ERROR_LOADING, and no load is
				// attempted.
				if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(playlistFilename, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                // Cancellation is checked after loading because a cancel can arrive on the main
                // thread while loadPlaylist runs; it takes priority over any result.
                boolean playlistIsCancelled = cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled());
                if (playlistIsCancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(playlistFilename, null);
				} else if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcaster.sendBroadcast(broadcastIntent);
				} else { //  playlist != null
                    if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before its id is read, so receivers of this
						// broadcast get the same playlist from getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on currentPlaylist, so a load or setCurrentPlaylist must come
				// first.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				// Captured before expansion so that error broadcasts carry the source playlist's
				// id.
				String playlistId = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when the extra is true and the filename is not empty; a null
				// filename still leaves this true, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = true;
				if ("".equals(playlistFilename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = false;
				}
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
							// Each of the four resource-id extras must name a string-array
							// resource; the four arrays are passed to expand together.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Metadata is copied from the source playlist before expand and build
							// produce the new playlist.
							playlistExpander.title = playlist.title;
							playlistExpander.author = playlist.author;
							playlistExpander.description = playlist.description;
							playlistExpander.imageUrl = playlist.imageUrl;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
                // Checked after expansion because a cancel from onStartCommand can flag the
                // expander mid-run, and that outcome wins over any built playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else {
                    // AudioService is notified before the broadcast is sent.
                    setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing currentPlaylist means a later ACTION_SAVE saves the expanded
						// version.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// savePlaylist sets its own SAVING and then SAVED or ERROR_SAVING status,
						// and sends its own broadcast.
						savePlaylist(expandedPlaylist, playlistFilename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or a null or empty
				// filename ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
    }

    /**
     * Updates the field and the stored copy together. Callers set the status before broadcasting
     * because the broadcasts copy status.name().
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(STATUS_KEY, status);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs on this thread.
                editor.commit();
            }
        }
    }

	/**
	 * The filename and id extras are added only when non-null, so receivers must handle either one
	 * being absent.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void sendSavedBroadcast(String playlistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns null for every outcome except a fresh load, and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
			try {
				// now is taken before load, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);
                boolean cancelledOrFailed = playlistLoader.isCancelled() || playlistLoader.hasFailed();
                if (cancelledOrFailed) {
				} else {
					long age = now - playlistLoader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp 25 hours back, age is
					// 90,000,000, so the result is STALE. A timestamp in the future (age < 0) is
					// also STALE, and maxAgeMillis 0 skips this check.
					if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
                        playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// for NOT_FOUND to be reported instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e. printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFilename, null);
			return;
		}
        if (true) {
            setStatus(PlaylistStatus.SAVING);
            // The loader built around the playlist replaces the field, and while the status is
            // SAVING, onDestroy will not flag it as cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(playlistFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(playlistFilename, null);
	}
}
