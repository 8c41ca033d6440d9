/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * an instance field and in private shared preferences, so the static query methods can read
 * progress from any component without a service reference. A static current playlist links the
 * actions: LOAD sets it, EXPAND reads it and replaces it with the consolidated list, and SAVE
 * writes it out. A CANCEL intent is caught in onStartCommand on the main thread, which flags the
 * loader and expander that the worker checks after each step.
 */
package com.mivorio.dev542436.app514676;

import android.support.v4.content.LocalBroadcastManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio252347_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service run and is shared with the static accessors; EXPAND
	 * and SAVE work on whatever was last set here by LOAD, EXPAND or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean                cancelled = false;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader   loader;
    /**
     * Mirrors the last status written to preferences; broadcastError and the not-loaded broadcast
     * send its name, so it must be set before broadcasting.
     */
    private volatile PlaylistStatus         status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate, which runs before any intent is delivered, so the worker's broadcasts
	 * can rely on it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Radio252347_PlaylistManager() {
		super("Radio252347_PlaylistManager");
	}

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a stored list of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.action.LOAD", null, context, Radio252347_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

	/**
	 * Returns the loaded playlist, or null when loading was cancelled or failed, the list was
	 * stale, the file was missing or an IOException occurred. The loader is kept in the field so a
	 * CANCEL can reach it while load runs.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();

		if(loader == null) {
			return result;
		}

		try {
			// The list's age is measured from this moment, taken before load runs.
			long now = System.currentTimeMillis();

			loader.load(this, fileName);

			// These cases return null without changing the status; onHandleIntent then reports
			// cancellation, or a not-loaded broadcast that still carries LOADING.
			if(loader.isCancelled() || loader.hasFailed()) {
				return result;
			}

			long listAge = now - loader.timestamp;

			// A positive limit rejects lists stamped in the future (negative age) or older than
			// the limit. Example: a limit of 86,400,000 ms and a timestamp 90,000,000 ms before
			// now give an age of 90,000,000, so the status becomes STALE and null is returned.
			if((maxAgeMillis > 0) && ((listAge < 0) || (listAge > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}

			result = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService is notified here, before onHandleIntent sends the PLAYLIST_LOADED
			// broadcast.
			AudioService.onPlaylistLoaded(result);
        } catch(FileNotFoundException e) {
            // A missing file gets its own status, separate from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Reads the value setStatus stores, giving UNKNOWN when nothing has been stored yet.
	 * Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager", Context.MODE_PRIVATE);
        if((prefs != null) && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
	}

	// Prefix of this service's action and broadcast names
	public static String getActionPrefix() {
		return("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.");
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio252347_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes through a PlaylistLoader and broadcasts PLAYLIST_SAVED on success. A null playlist, a
	 * null or empty file name, or an IOException set ERROR_SAVING and broadcast an error carrying
	 * the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if(loader == null) {
			return;
		}

		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Updates the field and the persisted copy together so instance code and the static readers
	 * agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastSaved(String playlistFileName) {

		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", playlistFileName);
		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		// store in a shared preference
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null) {
            return;
        }
        editor.putString(key, value.name());
        // commit writes synchronously, so the status is stored before the broadcast that follows
        // is sent.
        editor.commit();
    }

	/**
	 * Sends the current status name, so setStatus has to come first; the file name and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String fileName, String id) {

		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null) {
    		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
        }
        if(id != null) {
    		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", id);
        }
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	static boolean isExpanding(ContextWrapper context) {
		return((readStatus(context) == PlaylistStatus.EXPANDING));
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * True for EXPANDING as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Outside a save, a loader that is still running or pending is marked CANCELLED; during
		// SAVING the loader is left untouched. The expander below is cancelled in either case.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				// loader != null with saving is weird
				if(loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if(expander != null) {
			// Cancel expander if running
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
				// If the extra is absent the limit is 60*60*1000*24 = 86,400,000 ms, one day;
				// createLoadIntent always sets it to 0.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS",
						60 * 60 * 1000 * 24);

				if((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);

				// Cancellation, whether from the CANCEL flag or from the loader or expander state,
				// is checked after loading and overrides any loaded result.
				if(cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// On success the list becomes the current playlist and its file name and id are
				// broadcast. With no list, PLAYLIST_NOT_LOADED carries the status loadPlaylist
				// left, such as STALE or NOT_FOUND.
				if(loadedPlaylist != null) {
				    if(loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
						broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
				    }
                    return;
                }

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
				broadcaster.sendBroadcast(broadcastIntent);
			} else if("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist consolidatedList = null;
				String playlistId;

				// Expansion needs a current playlist, so LOAD or setCurrentPlaylist must come
				// first; without one, ERROR_EXPANDING is broadcast with neither file name nor id.
				Playlist listToExpand = currentPlaylist;

				if(listToExpand != null) {
					playlistId = listToExpand.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// All four array resource ids must be supplied; the default 0 is not a valid
				// resource id for getStringArray.
				int filesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String filename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
				// A save follows only when SAVE_AFTER_EXPANDING is true and the name is not empty.
				// A missing name passes this test, and savePlaylist then records ERROR_SAVING.
				boolean saveNeeded = (!"".equals(filename) &&
						intent.getBooleanExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if(!cancelled) {
					Resources r = getResources();
					if((listToExpand != null) && (r != null)) {
						expander = new Playlist.PlaylistExpander(listToExpand.id, listToExpand.title);
						if(expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);

							expander.title = listToExpand.title;
							expander.author = listToExpand.author;
							expander.description = listToExpand.description;
							expander.imageUrl = listToExpand.imageUrl;

							consolidatedList = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, listToExpand.id);
					return;
				}

				// A cancel that arrived while expand ran is only detected here, after the work is
				// done, and the result is discarded.
				if((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if(consolidatedList == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					// AudioService is notified and the consolidated list becomes current and is
					// broadcast before any save, so the list written to disk is the one just
					// announced.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(consolidatedList);

					if(consolidatedList != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = consolidatedList;
						broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", consolidatedList.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					if(saveNeeded) {
						savePlaylist(consolidatedList, filename);
					}
				}
			} else if("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever list is current; a null current playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist listToSave = currentPlaylist;
				String fileName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
				savePlaylist(listToSave, fileName);
			} else if("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel action is handled here, so it takes effect without
		// waiting behind queued work in onHandleIntent.
		if((intent != null) && "com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still queued by the superclass and ignored when onHandleIntent
		// reaches it.
		return super.onStartCommand(intent, flags, startId);
	}
}
