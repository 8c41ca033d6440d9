/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every phase change goes through
 * setStatus, which updates an in-memory field and also writes a private preferences file, so the
 * static readStatus, isLoading, isSaving and isExpanding helpers work without a bound instance.
 * The static currentPlaylist is shared state: EXPAND and SAVE read it, and the loaded and expanded
 * broadcasts replace it. Cancellation arrives through onStartCommand on the main thread and sets
 * flags that the worker checks between steps.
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

public class Radio252375_PlaylistManager extends IntentService {

	/**
	 * The status is stored under the key "STATUS" in this preference file, which is the only place
	 * readStatus looks.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev542436.app514676.Radio252375.PlaylistManager";

	private static final String ACTION_LOAD = "com.mivorio.dev542436.app514676.Radio252375.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev542436.app514676.Radio252375.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev542436.app514676.Radio252375.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev542436.app514676.Radio252375.PlaylistManager.action.CANCEL";

	// Appended to the action prefix to build the broadcast actions.
	private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand assigns this, and nothing here resets it, so it stays true for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives any one service instance and is visible to callers through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio252375_PlaylistManager() {
		super("Radio252375_PlaylistManager");
	}
	
	/**
	 * Broadcast actions are this prefix plus a suffix, for example the prefix followed by
	 * "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev542436.app514676.Radio252375.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; otherwise Enum.valueOf parses the stored name, which
	 * setStatus writes with name().
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
		}
 		return result;
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist (it needs maxAge > 0), so the
	 * file is accepted however old it is; the one-day default applies only when the extra is
	 * missing.
	 */
	static Intent createLoadIntent(Context ctx, String path) {
		Intent intent = new Intent(ACTION_LOAD,
		                           null,
		                           ctx,
		                           Radio252375_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio252375_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Tells whether or not the playlist manager is currently
	 * expanding a playlist.
	 * @param ctx the Context calling this method
	 * @return true if the playlist manager is expanding; otherwise false
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tells whether or not the playlist manager is currently
	 * loading a playlist.
	 * @param ctx the Context calling this method
	 * @return true if the playlist manager is loading; otherwise false
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts here and in isSaving, so during an expand all three helpers return
		// true.
		return (status == PlaylistStatus.LOADING ||
		        status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tells whether or not the playlist manager is currently
	 * saving a playlist.
	 * @param ctx the Context calling this method
	 * @return true if the playlist manager is saving; otherwise false
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING ||
		        status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent runs after onCreate, so every broadcast helper can rely on this field
		// being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// If the playlist is currently being saved, let it finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null)
				if (playlistLoader.isRunning() || playlistLoader.isPending())
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Unlike the loader, the expander is cancelled whatever the status is.
		if (playlistExpander != null)
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when it loaded without cancellation or failure and is fresh
	 * enough; otherwise it returns null. When the loader is cancelled or fails without throwing,
	 * the status is left at LOADING. Example: maxAge 86400000 and a timestamp 90000000 ms before
	 * now give elapsed 90000000, which is more than maxAge, so the status becomes STALE and null
	 * is returned.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		// Stored in the field so onStartCommand and onDestroy can cancel it while load is running.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long elapsed = (now - playlistLoader.timestamp);
					
					// A negative elapsed, meaning a timestamp later than now, is treated as stale
					// too.
					if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}
		return result;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
	 * error broadcast that carries the file name, if one was given.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean error = true;
		if (null != playlist && null != fileName &&
		    !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load-time loader in the field; onDestroy leaves it running while the
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null != playlistLoader)
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					error = false;
				}
				catch(IOException e) {
					e.printStackTrace();
				}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String id = null;
				if (playlist != null) {
					id = playlist.id;
					Resources resources;
					
					// Each id defaults to 0 when the extra is absent, so getStringArray below
					// needs all four ids to name real array resources.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test as well, in which case savePlaylist later
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName))
					                              ? intent.getBooleanExtra(
					                                    EXTRA_SAVE_AFTER_EXPANDING,
					                                    false)
					                              : false;
					
					// A cancel received before the expand starts ends the request with no
					// expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					else if (playlist != null &&
					         (resources = getResources()) != null) {
						playlistExpander =
							new Playlist.PlaylistExpander(playlist.id,
							                playlist.title);
						if (playlistExpander != null) {
							String[] files =
								resources.getStringArray(filesResID);
							String[] titles =
								resources.getStringArray(titlesResID);
							String[] descriptions =
								resources.getStringArray(descriptionsResID);
							String[] trackTypes =
								resources.getStringArray(trackTypesResID);
							playlistExpander.description = playlist.description;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.author = playlist.author;
							playlistExpander.link = playlist.link;
							expandedPlaylist =
								playlistExpander.expand(files,
								                    titles,
								                    descriptions,
								                    trackTypes).build();
						}
					}
					
					// A cancelled expander takes precedence, so any playlist it built is
					// discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null) {
						// The status is set first, then AudioService is told, then the broadcast
						// replaces currentPlaylist, and only after that does the optional save
						// run.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, fileName);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					// No current playlist exists to expand, so the error carries neither a path
					// nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra, entries older than one day are reported as STALE.
				long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
				if (null != fileName &&
				    !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAge);
					// Any cancellation flag wins over a loaded playlist, including the flag of an
					// expander left over from an earlier EXPAND.
					if (cancelled ||
					    (playlistLoader != null &&
					     playlistLoader.isCancelled()) ||
					    (playlistExpander != null &&
					     playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
						broadcastPlaylistLoaded(playlist, fileName);
					else
						broadcastPlaylistNotLoaded(fileName);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, but only after its argument checks; setting it
				// here makes a save with a bad file name also pass through SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					     intent.getStringExtra(EXTRA_FILENAME));
			}
			// Cancelling is handled in onStartCommand.
			else if (ACTION_CANCEL.equals(action))
				;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running instead of waiting behind it; the cancel intent is still queued by super and
		// does nothing in onHandleIntent.
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field feeds the status extra in broadcasts, and the preference feeds readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so readStatus called after this returns sees the
				// new value.
				edit.commit();
			}
		}
	}

	/**
	 * currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist see
	 * the loaded playlist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String path) {
		final Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		broadcast.putExtra(EXTRA_FILENAME, path);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		final Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String path) {
		final Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, path);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistNotLoaded(String path) {
		final Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the reason, for example STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
		// loader failed without throwing.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, path);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The path and id extras are added only when they are non-null, so receivers must allow for
	 * either one being absent.
	 */
	private void broadcastError(String path, String playlistID) {
		final Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != path)
			broadcast.putExtra(EXTRA_FILENAME, path);
		if (null != playlistID)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(broadcast);
	}
}
