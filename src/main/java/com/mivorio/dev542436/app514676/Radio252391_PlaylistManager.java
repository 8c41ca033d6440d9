/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * picking the job from action strings built on getPrefix(). Each step records a PlaylistStatus
 * both in the status field and in private SharedPreferences, so the static isLoading, isExpanding
 * and isSaving checks can read it without a service instance. A successful load or expand replaces
 * the static currentPlaylist, notifies AudioService and sends a local broadcast, while failures
 * send an error or not-loaded broadcast carrying the status name. EXPAND and SAVE act on whatever
 * currentPlaylist holds, so a LOAD or setCurrentPlaylist has to come first. CANCEL is caught in
 * onStartCommand on the main thread and stops the current loader or expander through the shared
 * volatile fields.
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

public class Radio252391_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE act on it, and it stays
	 * null until a load, an expand or setCurrentPlaylist sets it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; holds the loader of the latest load or save.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared in this instance; checked after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError reads it, so callers set the failure
	 * status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Created in onCreate; every broadcast goes through it and so stays inside this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Radio252391_PlaylistManager() {
		super("Radio252391_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent for the given file with a max age of 0, which turns off the staleness
	 * check in loadPlaylist so a cached copy of any age is accepted.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		Intent intent = new Intent(
				getPrefix() + "action.LOAD",
				null, context,
				Radio252391_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING; if the loader ends cancelled or failed without an exception, null comes back
	 * and the status stays LOADING. Example: with cacheTime 86400000 and a file timestamp two days
	 * old, age is 172800000, which is greater than cacheTime, so the result is STALE; a timestamp
	 * later than now gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(final String filename, final long cacheTime) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before load, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
					long age = now - playlistFile.timestamp;
					if ((cacheTime > 0) && ((age < 0) || (age > cacheTime))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the status persisted by setStatus, and gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.mivorio.dev542436.app514676.Radio252391.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	public static String getPrefix() {
		return "com.mivorio.dev542436.app514676.Radio252391" + "." + "PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio252391_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Saves through a new loader that wraps the playlist. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast; only a
	 * finished save returns early with SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates both the field and SharedPreferences; commit writes synchronously, so a readStatus
	 * straight afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev542436.app514676.Radio252391.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Each of the filename and id extras is left out when its argument is null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		result = status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		return result;
	}
	
	/**
	 * True for SAVING or EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here because broadcasts are sent from onHandleIntent, which runs only after
		// onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	    // Cancels a pending or running loader unless the status is SAVING, so a save in progress
	    // is left to finish; a pending or running expander is cancelled either way.
	    if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
	    	((playlistFile.isPending()) ||
	    	 (playlistFile.isRunning()))) {
	    	playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    if ((playlistExpander != null) &&
	    	((playlistExpander.isPending()) ||
	    	 (playlistExpander.isRunning()))) {
		    playlistExpander.cancel();
	    }
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
				// When the extra is absent the default is one day, 86400000 ms; createLoadIntent
				// always passes 0 instead.
				final long cacheTimeMillis = intent.getLongExtra(
						"com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, cacheTimeMillis);
					// A cancel that arrives during the load wins over its result, so even a loaded
					// playlist is dropped with CANCELLED_LOADING.
					if (cancelled
							|| ((playlistFile != null) && (playlistFile
									.isCancelled()))
							|| ((playlistExpander != null) && (playlistExpander
									.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result sends PLAYLIST_NOT_LOADED carrying the current status, such as
				// STALE or NOT_FOUND.
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");;
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast goes out, so receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				// Expansion builds on the current playlist; without one it fails with no playlist
				// id in the broadcast.
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing.
					int filesArrayResourceId = intent.getIntExtra(
							"com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayResourceId = intent.getIntExtra(
							"com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayResourceId = intent.getIntExtra(
							"com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayResourceId = intent.getIntExtra(
							"com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null one keeps the extra, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
							"com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander copies the id and title here and the remaining
								// metadata below, then builds a new playlist from the four string
								// arrays.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									String[] filesArray = resources
											.getStringArray(filesArrayResourceId);
									String[] titlesArray = resources
											.getStringArray(titlesArrayResourceId);
									String[] descriptionsArray = resources
											.getStringArray(descriptionsArrayResourceId);
									String[] trackTypesArray = resources
											.getStringArray(trackTypesArrayResourceId);
									playlistExpander.description = playlist.description;
									playlistExpander.category = playlist.category;
									playlistExpander.author = playlist.author;
									playlistExpander.imageUrl = playlist.imageUrl;
									expandedPlaylist = playlistExpander.expand(filesArray,
											titlesArray, descriptionsArray,
											trackTypesArray).build();
								}
							}
						}
					}
					// A cancelled expander takes priority over a built result.
					if ((playlistExpander != null)
							&& ((playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers get a separate
						// saved or error broadcast later.
						if ((expandedPlaylist != null) && (saveAfterExpanding)) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; a null one ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
			    if (playlistFile != null) {
			    	// Marks the loader cancelled directly; onHandleIntent checks isCancelled once
			    	// load returns.
			    	playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			    }
			    if (playlistExpander != null) {
				    playlistExpander.cancel();
			    }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
