/*
 * An IntentService that loads a playlist from a file, expands the shared playlist using
 * string-array resources, and saves it, reporting each outcome through local broadcasts. Results
 * are kept in the static sharedPlaylist, which an expand reads and replaces and a save writes out,
 * so a load normally has to come first. Each status change goes to a volatile field and to private
 * SharedPreferences, so other components can read it through the static getStatus helpers. Cancel
 * intents are handled in onStartCommand, outside the worker queue, so they reach a loader or
 * expander that onHandleIntent is still running.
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

public class Radio252453_PlaylistManager extends IntentService {
	// -- Statics
	private static final String ACTIONS_PREFIX = "com.mivorio.dev542436.app514676.Radio252453.PlaylistManager.";
	private static final String EXTRAS_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.";
	/**
	 * Every action and broadcast name below is this prefix plus a suffix.
	 */
	public static String getActionPrefix() {
		return ACTIONS_PREFIX;
	}
	private static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTIONS_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRAS_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRAS_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANSION = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours = (1000 * 60 * 60 * 24)
	private static final String SHARED_PREFERENCES_FILE = "com.mivorio.dev542436.app514676.Radio252453.PlaylistManager";
	private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

	/**
	 * Process-wide playlist, set after a successful load or expansion; an expand or save that
	 * finds it null ends with ERROR_EXPANDING or ERROR_SAVING.
	 */
	private static Playlist sharedPlaylist;

	// -- Fields
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the persisted status; it supplies EXTRA_STATUS in broadcasts and lets
	 * onDestroy tell whether a save is under way.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// -- Static Accessors
	static Playlist getPlaylist() {
		return sharedPlaylist;
	}
	static void setPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet; stored values come from name(), so
	 * valueOf maps them back to the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
				context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREFERENCES_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(
					SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as saving because an expansion can end in a save within the same job.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// -- Intent Factories
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio252453_PlaylistManager.ACTION_LOAD, null,
				context, Radio252453_PlaylistManager.class);
		intent.putExtra(Radio252453_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age, so the 24-hour default
		// applies only to intents that lack this extra.
		intent.putExtra(Radio252453_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// -- Constructor
	public Radio252453_PlaylistManager() {
		super("Radio252453_PlaylistManager");
	}

	// -- Overriders
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
	        // This runs at once, while onHandleIntent handles one intent at a time on a worker
	        // thread, so a cancel handled there would only run after the current job had finished.
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	Radio252453_PlaylistManager.this.stopSelf();
	        }
		}
		// The cancel intent is still queued here, but onHandleIntent takes no action for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails at once; with a null name the error broadcast
				// carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				Playlist result = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked only after loadPlaylist returns, so a cancelled job
				// reports CANCELLED_LOADING even if a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else if (result != null) {
					if (result != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent, so receivers can
						// fetch it with getPlaylist().
						sharedPlaylist = result;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// EXTRA_STATUS tells why nothing was returned: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when the loader reported failure.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist input = sharedPlaylist;
				String playlistId = null;
				if (input == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				} else {
					playlistId = input.id;
				}
				// All four array ids must be supplied, since 0 is not a valid resource id.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false)) {
					saveAfterExpanding = true;
				}
				Playlist result = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, input.id);
					return;
				} else if (input != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the input's id and title, and the other details
						// are copied onto it below.
						expander = new Playlist.PlaylistExpander(input.id, input.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Carry the playlist's own details over to the expanded one
							expander.description = input.description;
							expander.link = input.link;
							expander.author = input.author;
							expander.imageUrl = input.imageUrl;
							// The four arrays are passed side by side to expand, and build()
							// produces the new playlist.
							result = expander.expand(
									files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, input.id);
				} else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Passes the expanded result, before sharedPlaylist is replaced by it.
					AudioService.onPlaylistExpanded(result);

					if (result != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = result;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(broadcast);
					}

					// The save runs in the same job, so the status moves from EXPANDED to SAVING
					// and then to SAVED or ERROR_SAVING, and both an expanded and a saved
					// broadcast are sent.
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever sharedPlaylist holds now, most likely the result of the last
				// load or expansion.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancellation is handled in onStartCommand()
	        }
		}
	}

	@Override
	public void onDestroy() {
		// Stop a load or an expansion still in progress, but let a save finish.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	// -- Private Methods
	private void savePlaylist(Playlist playlist, String filename) {
		// A playlist and a non-empty filename are both required; otherwise the code falls through
		// to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save is done by a loader stored in the shared field, which is why onDestroy
			// checks for SAVING before cancelling the loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				// Returning here skips the error path; an IOException falls through to
				// ERROR_SAVING and an error broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load(), so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timestamp = loader.timestamp;
					// With the default max age of 86400000, a file stamped 90000000 ms ago gets
					// age 90000000, which exceeds the limit, so the result is STALE and null; a
					// timestamp in the future gives a negative age and is also STALE.
					long ageMillisecs = now - timestamp;
					// A max age of zero or less accepts a playlist of any age
					if (maxAgeMillisecs <= 0
							|| (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						Playlist result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it and sends
						// the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
						return result;
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		// Reached when the loader was cancelled or failed; the status is left as the caller set
		// it.
		return null;
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so a getStatus call made right after this one already
		// sees the new value.
		putStatus(SHARED_PREFERENCES_KEY_STATUS, status);
	}
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs =
				getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	// -- Broadcasters
	private void sendSavedBroadcast(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(Radio252453_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio252453_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
	/**
	 * The current status is always attached; the filename and playlist id are added only when they
	 * are not null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Radio252453_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio252453_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Radio252453_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Radio252453_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
}
