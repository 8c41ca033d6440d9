/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome as a local broadcast carrying filename, playlist id or status extras. A load reads a
 * file through Playlist.PlaylistLoader and rejects it as stale past a max age. An expand rebuilds
 * the current playlist from four string-array resources through Playlist.PlaylistExpander and can
 * save it afterwards. A save writes the current playlist. Loads and expands store their result in
 * a static current playlist that later expand and save requests read, so one of them must succeed
 * first. Each status change is mirrored into private SharedPreferences for the static readers.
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

public class Radio252425_PlaylistManager extends IntentService {
	
	private static final String	PACKAGE_NAME = "com.mivorio.dev542436.app514676.Radio252425";
	private static final String MANAGER_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	private static final String ACTION_PREFIX = MANAGER_PREFIX + "action.";
	private static final String ACTION_BROADCAST_PREFIX = MANAGER_PREFIX + "broadcast.";
	/**
	 * Unlike the action and broadcast names, extra keys leave out the Radio252425 segment, so
	 * callers must use these constants rather than rebuild the keys.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.extra.";
	private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";

	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL"; 
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE"; 

	static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String	PREKEY_STATUS = "STATUS";

	/**
	 * Static so it outlives a stopped service instance while the process lives; expand and save
	 * read it, and loads and expands replace it on success.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	
	/**
	 * These four are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public static String getActionPrefix() {
		return MANAGER_PREFIX;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio252425_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check; without this extra onHandleIntent would
		// fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    public Radio252425_PlaylistManager() {
		super("Radio252425_PlaylistManager");
	}

    @Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();	        		
	        	}
	    		stopSelf();
	        }
    	}
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
	public void onDestroy() {
    	// A loader used for saving is left running so destroying the service does not abort a
    	// half-written save.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			Intent broadcastIntent;
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 h × 60 min × 60 s × 1000, the default max age when the extra
				// is absent.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMS);
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					// A null filename yields an error broadcast without a filename extra; an empty
					// one includes it.
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked after the load returns, so a cancelled request reports
				// CANCELLED_LOADING even if a playlist was produced, and neither the loaded nor
				// the not-loaded broadcast goes out.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers that call getCurrentPlaylist see the
					// new playlist.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				else {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or still
					// LOADING when the loader failed or was cancelled without throwing, since
					// loadPlaylist then leaves the status unchanged.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// Missing resource extras default to 0, which getStringArray cannot resolve,
					// so all four ids are required.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one keeps the flag, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfter = !"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so a cancel in onStartCommand or onDestroy can
							// stop the expansion midway.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								expander.description = sourcePlaylist.description;
								expander.genre = sourcePlaylist.genre;
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, so playback already has the
						// expanded playlist when receivers react.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expanded broadcast, so receivers get EXPANDED
						// first and then SAVED or an error.
						if (saveAfter) {
							savePlaylist(playlist, saveToFilename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Otherwise, or on an IOException, it ends
	 * in ERROR_SAVING plus an error broadcast. The loader goes into the field while the status is
	 * SAVING, so onDestroy lets it finish.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status name is always included so receivers can tell failure kinds apart; the filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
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

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadedMillis = loader.timestamp;
					long age = now - loadedMillis;
					// a max age of zero or less means any age is accepted
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					// AudioService hears only about fresh playlists; stale, missing, failed and
					// cancelled loads return without notifying it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
    			updateStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
    			updateStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return playlist;
	}
	
	private void updateStatus(PlaylistStatus newStatus) {
		// The field and the stored copy are kept in step; commit writes synchronously on the
		// worker thread, so another component reading after this returns sees the new value.
		status = newStatus;
		persistStatus(PREKEY_STATUS, newStatus);
	}

	private void persistStatus(String key, PlaylistStatus ps) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(key, ps.name());
				prefsEdit.commit();
			}			
		}
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		// Also true while expanding, so callers treat an expansion as a load in progress.
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ps == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREKEY_STATUS)) {
				String statusStr = prefs.getString(PREKEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// With no stored key the status is UNKNOWN; stored values come from name(), so
				// valueOf matches them.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		// Unsynchronised static access, shared by every service instance and caller in the
		// process.
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
