/*
 * Loads, expands and saves one app-wide playlist on the IntentService worker thread, which handles
 * queued intents one at a time. A load publishes its result into the static shared playlist. An
 * expansion builds a larger playlist from that shared playlist and four string-array resources,
 * replaces it, and can then save it. A save writes whatever is shared. Each step records its
 * status both in a volatile field and in private preferences, so the static query helpers work
 * without binding. Outcomes go out as local broadcasts. Cancel requests are handled in
 * onStartCommand on the main thread, so they do not wait behind queued work.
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

public class Radio252358_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds only the last status, under STATUS_KEY, so readStatus can see it
	 * after the service has stopped.
	 */
	private static final String PREFS_NAME  = "com.mivorio.dev542436.app514676.Radio252358.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers
	 * must register locally.
	 */
	public static final String PLAYLIST_LOADED_BROADCAST =
			getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST =
			getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST =
			getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = getPrefix() + "broadcast.ERROR";

	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
	/**
	 * When positive, a loaded file older than this many milliseconds, or stamped in the future, is
	 * rejected as STALE. An intent without this extra defaults to 86400000.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";

	/**
	 * Resource ids of the string arrays used by ACTION_EXPAND; a missing extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because status is written on the worker thread and read in onDestroy, and cancelled
	 * is written in onStartCommand on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Volatile so the main thread can cancel whichever loader or expander the worker thread is
	 * running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives this service instance; it is replaced only after a successful,
	 * uncancelled load or expansion.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Create Intent that can be used with startService() to load a playlist.
	 * @param context
	 * @param filename file to load playlist from.
	 * @return intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent =
				new Intent(ACTION_LOAD, null, context, Radio252358_PlaylistManager.class);
		if (intent != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
			// A max age of 0 turns off the staleness check in loadPlaylist, so any readable file
			// is accepted.
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		}
		return intent;
	}

	/**
	 * Load playlist data from file once.
	 * Loads new file even if one is already loaded.
	 * @param pathAndFilename
	 */
	private Playlist loadPlaylist(final String pathAndFilename, final long maxAgeMillisecs) {
		// Returns a playlist only on the FRESH path. A stale, missing, unreadable, cancelled or
		// failed load returns null and leaves onHandleIntent to report why.
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so load time does not add to the age. With
				// maxAge 86400000 and a timestamp 90000000 ms before now, the age of 90000000
				// exceeds the max, giving STALE and null.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, pathAndFilename);
				// A cancelled or failed load that throws nothing sets no status here, so the
				// caller's LOADING status stays.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) { // Load completed normally.
					final long age = now - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent shares and
						// broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (final FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Read playlist status without binding to service. The status from
	 * the last playlist action is saved even if playlist manager service
	 * isn't running.
	 * @param context
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException
		// if the stored text is not a PlaylistStatus name.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			result =
					PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
							PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Called from the static field initializers above, so it must stay static and depend on no
	 * instance state.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev542436.app514676.Radio252358.PlaylistManager.";
	}

	/**
	 * Set the static version of the shared playlist.
	 * @param playlist
	 */
	static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Save the playlist .
	 * @param p
	 * @param filename
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		if (p == null || filename == null || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Storing the saving loader in the field lets onDestroy see it; onDestroy leaves it
			// running while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the in-memory status and the persisted copy in step; every status change in this class
	 * goes through here.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastSaved(final String filename) {
		final Intent bIntent = new Intent();
		if (bIntent != null) {
			bIntent.setAction(PLAYLIST_SAVED_BROADCAST);
			bIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(bIntent);
		}
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so readStatus callers see the new status at once;
				// this is acceptable because it runs on the worker thread.
				ed.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent bIntent = new Intent();
		if (bIntent != null) {
			bIntent.setAction(ERROR_BROADCAST);
			bIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Reads the current status field, so callers must set the failure status before
			// calling.
			bIntent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) bIntent.putExtra(EXTRA_FILENAME, filename);
			if (playlistId != null) bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			broadcastManager.sendBroadcast(bIntent);
		}
	}

	/**
	 * Returns the single shared instance of Playlist persistent to this app, or
	 * null if none has been created or is being loaded.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Check if a playlist is being expanded. Does not use a service client so can be
	 * called even if this service isn't running.
	 * @param context
	 * @return
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if a playlist is being loaded. Does not use a service client so can be
	 * called even if this service isn't running.
	 * @param context
	 * @return
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// isLoading and isSaving both return true during EXPANDING.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if a playlist is being saved. Does not use a service client so can be
	 * called even if this service isn't running.
	 * @param context
	 * @return
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio252358_PlaylistManager() {
		// The name is passed to IntentService for its worker thread.
		super("Radio252358_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel anything we're doing unless we're saving.
		if (status != PlaylistStatus.SAVING) {
			// This loader is cancelled by setting its state directly. The expander is cancelled
			// whatever the status.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so readers see the load start at
			// once.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || filename.equals("")) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// resultIntent is non-null exactly when the load returned a playlist.
				final Intent resultIntent = playlist != null ? new Intent() : null;
				// Cancellation is checked before success, so a playlist that finishes loading just
				// as a cancel arrives is dropped and not shared.
				if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (resultIntent != null) {
					resultIntent.setAction(PLAYLIST_LOADED_BROADCAST);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setSharedPlaylist(playlist);
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(resultIntent);
				} else {
					final Intent bIntent = new Intent();
					if (bIntent != null) {
						bIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
						// loader stopped without an exception.
						bIntent.putExtra(EXTRA_STATUS, status.name());
						bIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bIntent);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist origPlaylist = getSharedPlaylist();
			Playlist expandedPlaylist = null;
			String playlistId = null;

			// Expansion needs a shared playlist left by an earlier load or expansion.
			if (origPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				playlistId = origPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still enables saving because "".equals(null) is false;
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding =
						!"".equals(filename) &&
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrives before the expander exists ends the intent here, without
				// building anything.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final Resources r = getResources();
					if (r != null) {
						playlistExpander =
								new Playlist.PlaylistExpander(
										origPlaylist.id, origPlaylist.title);
						if (playlistExpander == null) {
							// TODO: Error expanding
							expandedPlaylist = null;
						} else {
							// Each id must name an existing string-array resource. Otherwise
							// getStringArray throws Resources.NotFoundException, which nothing
							// here catches.
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String [] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							playlistExpander.description = origPlaylist.description;
							playlistExpander.author = origPlaylist.author;
							playlistExpander.author = origPlaylist.author;
							playlistExpander.imageUrl = origPlaylist.imageUrl;

							expandedPlaylist =
									playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expansion overrides any result that was built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before it becomes the shared one and
					// is broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					final Intent resultIntent = new Intent();
					if (resultIntent != null) {
						resultIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setSharedPlaylist(expandedPlaylist);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
					// Runs after the EXPANDED broadcast, so receivers see EXPANDED first and then
					// SAVED or an error.
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Saves whichever playlist is shared, whether loaded or expanded; with none shared,
			// the result is ERROR_SAVING.
			savePlaylist(sharedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so it can stop work already in
		// progress. The cancel intent is still queued, and onHandleIntent then ignores it.
		// stopSelf leads to onDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
