/*
 * Runs playlist work for the app as an IntentService: LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. LOAD, EXPAND and SAVE run one at a time on the
 * service's worker thread, while CANCEL is caught in onStartCommand on the main thread so it can
 * flag work already running. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll it through the static
 * isExpanding/isLoadingOrExpanding/isSavingOrExpanding helpers. Results go out as local
 * broadcasts, and the static currentPlaylist carries the output of LOAD or EXPAND into later
 * EXPAND and SAVE intents.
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

public class Radio252428_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate; every result and error is sent through it, so receivers must register with
	 * LocalBroadcastManager in the same process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance within the process; EXPAND needs an earlier
	 * LOAD or setCurrentPlaylist call to have filled it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread; broadcastError also
	 * copies its name into every error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by CANCEL on the main thread and read by the worker; nothing in this class resets it, so
	 * it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;
	
	public Radio252428_PlaylistManager() {
		super("Radio252428_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev542436.app514676.Radio252428.PlaylistManager.";
	}

	/**
	 * The max age of 0 makes loadPlaylist accept a file of any age; a LOAD intent built without
	 * this extra falls back to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Radio252428_PlaylistManager.class);
		intent.putExtra(getLoadFilenameExtra(), filename);
		intent.putExtra(getMaxAgeExtra(), 0L);
		return intent;
	}


	/**
	 * 24*60*60*1000 = 86,400,000 ms, the default max age for LOAD intents that carry no max-age
	 * extra.
	 */
	private static final long MILLISECS_PER_DAY = 24*60*60*1000;

	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences file is named by the action prefix minus its trailing '.', the same name
		// putStatus writes to.
		SharedPreferences prefs = context.getSharedPreferences(	getActionPrefix().substring(0, getActionPrefix().length()-1),
																Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	
	/**
	 * The field and the stored value are updated together, so in-process code and readStatus
	 * callers see the same status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		putStatus("STATUS", newStatus);
	}

	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(	getActionPrefix().substring(0, getActionPrefix().length()-1),
														Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it is sent.
				editor.commit();
			}
		}
	}

	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onDestroy() {
		// While saving, fileTask holds the save task from savePlaylist, so it is left running; the
		// expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null) {
				if (fileTask.isPending() || fileTask.isRunning()) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (("" + getActionPrefix() + "action.LOAD").equals(action)) {
				final String filename = intent.getStringExtra(getLoadFilenameExtra());
				// A missing max-age extra means a file up to one day old is accepted.
				long maxAge = intent.getLongExtra(getMaxAgeExtra(), MILLISECS_PER_DAY);
				handleActionLoad(filename, maxAge);
			} else if (("" + getActionPrefix() + "action.EXPAND").equals(action)) {
				// Missing resource-id extras default to 0 and a missing save-after flag defaults
				// to false.
				handleActionExpand(	intent.getIntExtra(getFilesResIdExtra(), 0),
										intent.getIntExtra(getTitlesResIdExtra(), 0),
										intent.getIntExtra(getDescriptionsResIdExtra(), 0),
										intent.getIntExtra(getTrackTypesResIdExtra(), 0),
										intent.getStringExtra(getSaveFilenameExtra()),
										intent.getBooleanExtra(getSaveAfterExpandingExtra(), false));
			} else if (("" + getActionPrefix() + "action.SAVE").equals(action)) {
				final String filename = intent.getStringExtra(getSaveFilenameExtra());
				handleActionSave(filename);
			} else if (("" + getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs as the intent arrives, before it is queued, so it can flag the loader or
			// expander that the worker is running now; the intent still reaches super and is later
			// ignored by onHandleIntent.
			if (("" + getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

	/**
	 * Loads the playlist from the given file and broadcasts the result.
	 */
	private void handleActionLoad(String filename, long maxAge) {
		setStatus(PlaylistStatus.LOADING);
		if (filename != null && !"".equals(filename)) {
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked only after loadPlaylist returns; a cancel flag, a cancelled
			// loader or a cancelled expander all end in CANCELLED_LOADING and an ERROR broadcast.
			if (!cancelled
					&& (fileTask == null || !fileTask.isCancelled())
					&& (expander == null || !expander.isCancelled())) {
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						loadedIntent.putExtra(getLoadFilenameExtra(), filename);
						loadedIntent.putExtra(getPlaylistIdExtra(), playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(getStatusExtra(), status.name());
					notLoadedIntent.putExtra(getLoadFilenameExtra(), filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else {
			// A null or empty filename is reported as ERROR_LOADING without touching the file
			// system.
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		}
	}


	/**
	 * Returns null if the file is missing, unreadable or older than maxAge
	 * (a maxAge of zero or less accepts any age).
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
    		try {
    			// The time is taken before loading, so age is measured from the start of the load.
    			long now = System.currentTimeMillis();
    			fileTask.load(this, filename);
    			// A loader that reports cancelled or failed yields null but leaves the status at
    			// LOADING.
    			if (fileTask.isCancelled()
    					|| fileTask.hasFailed()
    					) {
    				result = null;
    			} else {
        			// Example: a timestamp three hours old gives 10,800,000 ms, within 86,400,000,
        			// so the playlist is FRESH; a timestamp in the future gives a negative age and
        			// is rejected unless maxAge is 0 or less.
        			long fileAge = now - fileTask.timestamp;
        			if (maxAge <= 0
        					|| (fileAge >= 0 && fileAge <= maxAge)) {
	        			result = fileTask.getPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
	        			
	        			// AudioService gets the playlist before handleActionLoad replaces
	        			// currentPlaylist and broadcasts.
	        			AudioService.onPlaylistLoaded(result);
        			} else {
        				result = null;
        				setStatus(PlaylistStatus.STALE);
        			}
    			}
			} catch (FileNotFoundException e) {
    			result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}


	private void handleActionExpand(int filesResId,
										int titlesResId,
										int descriptionsResId,
										int trackTypesResId,
										String saveFilename,
										boolean saveAfterExpanding) {

		setStatus(PlaylistStatus.EXPANDING);
		Playlist playlist = getCurrentPlaylist();

		if (playlist != null) {
			// Kept so error broadcasts after expansion still carry the source playlist's id.
			final String playlistId = playlist.id;
			Playlist expandedPlaylist = null;

			// This flag is checked only before expansion starts; a cancel that arrives during
			// expand() is caught below through expander.isCancelled().
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							// getStringArray throws Resources.NotFoundException for an id that
							// does not exist, such as the default 0 from a missing extra.
							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionsArray = res.getStringArray(descriptionsResId);
							String[] trackTypesArray = res.getStringArray(trackTypesResId);

							// The expander is created with only id and title, so the other
							// metadata is copied over by hand.
							expander.description = playlist.description;

							expander.imageUrl = playlist.imageUrl;

							expander.link = playlist.link;

							expander.author = playlist.author;
							
							expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
															.build();
						}
					}
				}
			}
			
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Receives the expanded playlist. currentPlaylist is
					// replaced only below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						expandedIntent.putExtra(getPlaylistIdExtra(), expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					// A null saveFilename passes this check and savePlaylist then reports
					// ERROR_SAVING for it.
					if (saveAfterExpanding && !"".equals(saveFilename)) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}


	/**
	 * Saves whatever currentPlaylist holds now; a null playlist ends in ERROR_SAVING.
	 */
	private void handleActionSave(String filename) {
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(currentPlaylist, filename);
	}


	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// fileTask now holds the save task, which onDestroy leaves alone while the status is
			// SAVING.
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask == null) {
				return;
			}
			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path, which is reached only when a precondition
				// fails or save throws IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(getLoadFilenameExtra(), filename);
		broadcastManager.sendBroadcast(savedIntent);
	}


	/**
	 * The status name lets receivers tell failures apart; filename and playlist id are added only
	 * when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(getStatusExtra(), status.name());
		if (filename != null) {
			errorIntent.putExtra(getLoadFilenameExtra(), filename);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra(getPlaylistIdExtra(), playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}


	static String getStatusExtra() {
		return "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";
	}


	/**
	 * Returns the same key as getLoadFilenameExtra, so one FILENAME extra serves load, save and
	 * the saved broadcast.
	 */
	static String getSaveFilenameExtra() {
		return "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
	}
	
	
	static String getSaveAfterExpandingExtra() {
		return "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}
	

	static String getPlaylistIdExtra() {
		return "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
	}


	static String getDescriptionsResIdExtra() {
		return "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	}
	
	
	static String getFilesResIdExtra() {
		return "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
	}


	static String getTitlesResIdExtra() {
		return "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
	}



	static String getTrackTypesResIdExtra() {
		return "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	}


	static String getLoadFilenameExtra() {
		return "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
	}


	static String getMaxAgeExtra() {
		return "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
	}

	
	/**
	 * Not synchronized; it is written from the worker thread by LOAD and EXPAND.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio252428_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
