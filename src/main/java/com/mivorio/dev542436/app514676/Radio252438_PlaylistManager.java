/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and copies the current status into private
 * SharedPreferences, so static helpers can read it from other components. Load reads a file
 * through Playlist.PlaylistLoader and drops it if older than a maximum age; expand builds a new
 * playlist from four string-array resources with Playlist.PlaylistExpander; save writes the held
 * playlist back to a file. Expand and save both work on the static loadedPlaylist, so a successful
 * load or a setLoadedPlaylist call must come first. Cancel requests are acted on in onStartCommand
 * on the calling thread, ahead of the worker queue.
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

public class Radio252438_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.broadcast.ERROR";

	/**
	 * Last value passed to setStatus; volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written by onStartCommand on the main thread and polled by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Hold the most recent worker objects so a cancel request or onDestroy can reach them mid-run;
	 * savePlaylist also stores its save loader in the loader field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives this service instance; an IntentService stops once its queue
	 * is empty, and a later expand or save runs in a new instance that still needs it.
	 */
	private static Playlist loadedPlaylist;


	public Radio252438_PlaylistManager() {
		super("Radio252438_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Cache the LocalBroadcastManager
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skipped while saving because the loader field then holds the save loader from
		// savePlaylist, not a load in progress.
		if ( status != PlaylistStatus.SAVING && loader != null &&
		     (loader.isPending() || loader.isRunning()) ) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread; if cancel waited in the queue, onHandleIntent would only see it
	 * after the current load or expand had finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Test for cancel requests and handle immediately (don't wait for the one thread)
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action) ) {
				cancelled = true; // As early as possible

				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // If loading in progress
				}
				if ( expander != null ) {
					expander.cancel(); // If expanding in progress
				}
				// The cancel intent is still passed to super below and queued; onHandleIntent
				// ignores it when it reaches it.
				stopSelf();
			}
		}

		// Pass everything to the normal IntentService onStartCommand method
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the file
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null,
		                               context, Radio252438_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
		return loadIntent;
	}

	/**
	 * Loads the playlist of the specified 'filename' but only if the playlist is not too stale.
	 * @param filename The name of file to load the playlist from.
	 * @param maxAge   The maximum age of the playlist in milliseconds. If the playlist is stale (older than this value) it won't be loaded.
	 * @return The loaded playlist, or null if it wasn't loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// Taken before load runs, so time spent reading the file is not counted in the
				// playlist's age.
				long curTime = System.currentTimeMillis();
				loader.load(this, filename);
				if ( !loader.isCancelled() && !loader.hasFailed() ) {
					boolean loadIt = true;
					long playlistAge = curTime - loader.timestamp;
					// Example: maxAge 86400000 and a timestamp 90000000 ms before curTime gives
					// age 90000000, which is over the limit, so STALE. A timestamp after curTime
					// gives a negative age and is also treated as stale. With maxAge 0 neither
					// test applies.
					if ( maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge) ) {
						loadIt = false;
						setStatus(PlaylistStatus.STALE);
					}
					if ( loadIt ) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the broadcast and
						// stores the playlist in the static field.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException FNFE) {
				// After either exception playlist stays null and status records why;
				// onHandleIntent then sends the NOT_LOADED broadcast carrying that status name.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException IOE) {
				IOE.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			final String action = intent.getAction();

			// Handle a playlist load (initial)
			if ( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit (86400000 ms); createLoadIntent always
				// sets 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if ( filename != null && !"".equals(filename) ) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

					// Check for 'fast fail' requests
					if ( cancelled || (loader != null && loader.isCancelled()) ||
					              (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// Broadcast the result of the load
					else {
						if ( loadedPlaylist != null ) {
							// Broadcast that the playlist was loaded
							if ( loadedPlaylist != null ) {
								Intent playlistIntent = new Intent();
								playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								this.loadedPlaylist = loadedPlaylist;
								playlistIntent.putExtra(EXTRA_FILENAME, filename);
								playlistIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(playlistIntent);
							}
						}
						else {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistIntent.putExtra(EXTRA_STATUS, status.name());
							playlistIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistIntent);
						}
					}
				}
				// No file to load from
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// Handle a playlist expand
			else if ( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field; later replacement of loadedPlaylist does not
				// affect this run.
				final Playlist selectedPlaylist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if ( selectedPlaylist != null ) {
					playlistId = selectedPlaylist.id;

					// Callers must supply all four resource ids; each extra defaults to 0 when
					// absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Handle special cases
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, selectedPlaylist.id);
						return;
					}
					// Normal case
					else if ( selectedPlaylist != null ) {
						Resources res = getResources();
						if ( res != null ) {
							expander = new Playlist.PlaylistExpander(selectedPlaylist.id, selectedPlaylist.title);
							if ( expander != null ) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Set some additional members
								expander.link = selectedPlaylist.link;

								// The link is copied from the source playlist because the expander
								// is built only from its id and title.
								expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
							}
						}
					}

					// Handle 'fast fail' cases
					if ( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, selectedPlaylist.id);
					}
					else {
						// If expanded successfully then broadcast a message
						if ( expandedPlaylist != null ) {
							setStatus(PlaylistStatus.EXPANDED);
							// This is called with the expanded playlist, before loadedPlaylist is
							// replaced below.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if ( expandedPlaylist != null ) {
								// Broadcast that the playlist was expanded
								Intent playlistIntent = new Intent();
								playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced only after the AudioService callback, which the comment
								// above relies on.
								loadedPlaylist = expandedPlaylist;
								playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(playlistIntent);
							}
							// Save failures are reported separately, as an ERROR_SAVING broadcast
							// sent after the EXPANDED broadcast.
							if ( saveAfter ) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				// No playlist to expand
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			// Save the specified playlist
			else if ( ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is held in the static field; the intent supplies only
				// the target file.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			// Handle a cancel request (actually handled up in onStartCommand where it can be detected immediately)
			else if ( ACTION_CANCEL.equals(action) ) {
				// Already handled
			}
		}
	}

	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
	 * error broadcast; a null filename is left out of that broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// Storing it in the shared field is what lets onDestroy recognise a running save
			// through the SAVING status.
			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader != null ) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Success returns here; an IOException falls through to the shared error path
					// below.
					return;
				}
				catch(IOException IOE) {
					IOE.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads status at send time, so callers must call setStatus before this to report the right
	 * cause.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast the error with the current status
		Intent playlistIntent = new Intent();
		playlistIntent.setAction(BROADCAST_ERROR);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistIntent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			playlistIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(playlistIntent);
	}

	private void broadcastSaved(String filename) {
		// Broadcast that the playlist was saved
		Intent playlistIntent = new Intent();
		playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistIntent);
	}

	/**
	 * Updates the in-memory field and the stored copy together, keeping readStatus in step with
	 * this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs = context.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252438.PlaylistManager", Context.MODE_PRIVATE);
		if ( playlistPrefs != null ) {
			if ( playlistPrefs.contains("STATUS") ) {
				status = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The stored value persists after the service ends, so these helpers report the last status
	 * written, not whether work is running now.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences playlistPrefs = getSharedPreferences("com.mivorio.dev542436.app514676.Radio252438.PlaylistManager", Context.MODE_PRIVATE);
		if ( playlistPrefs != null ) {
			SharedPreferences.Editor playlistEditor = playlistPrefs.edit();
			if ( playlistEditor != null ) {
				playlistEditor.putString(key, status.name());
				// commit writes synchronously, so once setStatus returns, readStatus on another
				// thread sees the new value.
				playlistEditor.commit();
			}
		}
	}

	/**
	 * Lets other code seed the playlist that expand and save operate on without running a load.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Matches the start of the action and broadcast names and the preferences file name; the extra
	 * keys use a different prefix.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.";
	}
}
