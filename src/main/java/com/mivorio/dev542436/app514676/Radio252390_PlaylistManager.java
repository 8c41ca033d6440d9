/*
 * Runs playlist loading, expanding and saving as queued background work. Each ACTION_* intent is
 * handled in turn by onHandleIntent on the IntentService worker thread. ACTION_CANCEL is caught
 * earlier in onStartCommand, where it sets volatile flags that the worker checks between steps. A
 * loaded or expanded playlist is kept in the static sharedPlaylist, so EXPAND and SAVE act on
 * whatever LOAD or setSharedPlaylist last stored, and EXPAND needs one to exist. Every stage
 * change goes through setStatus, which also persists the status for the static query helpers, and
 * outcomes are reported as local broadcasts.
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

public class Radio252390_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX = "com.mivorio.dev542436.app514676.Radio252390.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";

	static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

	private static final String PREFS_NAME = "com.mivorio.dev542436.app514676.Radio252390.PlaylistManager";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Last status set on this instance; the same value is mirrored in preferences, and
	 * broadcastError reads it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread in onStartCommand and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * References to the current expander and loader, replaced each time a new one is created, so
	 * onStartCommand and onDestroy can cancel work that is in progress on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Static, so the playlist outlives one service instance and other classes reach it through
	 * getSharedPlaylist; EXPAND and SAVE read it rather than any intent extra.
	 */
	static private Playlist sharedPlaylist;

	public Radio252390_PlaylistManager() {
		super("Radio252390_PlaylistManager");	
	}
	
	/**
	 * Builds an explicit LOAD intent with a max age of 0, which loadPlaylist treats as no age
	 * limit, so the saved playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
        		context, Radio252390_PlaylistManager.class);
		intent.putExtra(Radio252390_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio252390_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Obtained before any intent is handled; every broadcast sent below goes through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this); 
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit defaults to 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty filename skips loading entirely and is reported as ERROR_LOADING
				// through an error broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAge);
					// The result is dropped if a cancel reached the service flag, the loader or an
					// existing expander; CANCELLED_LOADING then replaces whatever status
					// loadPlaylist set.
					if (!cancelled
							&& (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
							// Set the shared playlist to the new playlist before broadcasting
							sharedPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							// Nothing was loaded; the status tells the receiver why
							Intent broadcast = new Intent();
							// Reached for NOT_FOUND, ERROR_LOADING, STALE, or a loader that failed
							// without throwing, in which case the status is still LOADING.
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so every later step works on the same playlist even if
				// the static field changes meanwhile.
				final Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = playlist.id;

					// Resource ids default to 0 when the extras are absent and are passed straight
					// to getStringArray below.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only when the flag is set and the filename is not empty;
					// a null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel received before expansion starts ends the request here, before any
					// expander is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;

					} else {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								playlistExpander.artist = playlist.artist;
								playlistExpander.genre = playlist.genre;
								playlistExpander.album = playlist.album;
								playlistExpander.imageUrl = playlist.imageUrl;
										
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after expand() returns, because onStartCommand or onDestroy may call
					// cancel() on the expander from another thread while it runs.
					boolean expandingCancelled = false;
					if (playlistExpander != null) {
						if (playlistExpander.isCancelled()) {
							expandingCancelled = true;
						}
					}
					
					if (expandingCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Notify the audio service before broadcasting
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaced before sendBroadcast, so a receiver that calls
								// getSharedPlaylist gets the expanded playlist.
								sharedPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							
							if (saveExpandedPlaylist) {
								// Save the expanded playlist using the filename passed in the ACTION_EXPAND intent
								savePlaylist(expandedPlaylist, filename);
							}

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand and
					// neither a filename nor an id can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is shared at this moment; with none loaded, or no
				// filename, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			
			} else if (ACTION_CANCEL.equals(action)) {
				// No work to do; cancelling is handled in onStartCommand()
			}
		}
	}
	
    @Override
    public void onDestroy() {
    	// If we are saving when destroyed, let the save complete
    	if (status != PlaylistStatus.SAVING) {
    		// A save in progress is left to finish; otherwise a pending or running loader is
    		// marked CANCELLED by setting its state directly.
    		if (playlistLoader != null) {
    			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}
    	// The expander is cancelled whatever the current status.
    	if (playlistExpander != null) {
    		if (playlistExpander.isRunning() || playlistExpander.isPending()) {
    			playlistExpander.cancel();
    		}
    	}

    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect while the
    	// worker is still busy with an earlier request; the CANCEL intent itself is then queued
    	// and does nothing.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {			
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stopping the service leads to onDestroy and its cleanup of the loader and expander.
			stopSelf();
    	}
    	
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, long maxAge) {
    	Playlist newPlaylist = null;

    	playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Time is sampled before load(), so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
	    			long age = now - playlistLoader.timestamp;
	    			// A maxAge of 0 or less accepts any age; otherwise the timestamp must be
	    			// neither in the future nor older than maxAge. Example: maxAge 86400000 and a
	    			// playlist saved 90000000 ms ago give age > maxAge, so STALE is set and null
	    			// is returned.
	    			if (maxAge <= 0 || !(age < 0 || age > maxAge)) {
		    			newPlaylist = playlistLoader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			// Notify the audio service before broadcasting
		    			AudioService.onPlaylistLoaded(newPlaylist);
	    			} else {
	    				setStatus(PlaylistStatus.STALE);
	    			}
				} else {
					newPlaylist = null;
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, caught before the more general
				// IOException.
				newPlaylist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				newPlaylist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		// Nothing is written unless there is a playlist and a non-empty filename; otherwise
		// control falls through to the error report.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The new loader wraps the playlist and replaces playlistLoader, so onDestroy sees
			// this loader while the status is SAVING and leaves it running.
			playlistLoader = new Playlist.PlaylistLoader(playlist); 
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Covers both rejected input and an IOException from save().
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

	/**
	 * Returns the status last committed by setStatus in any instance, or UNKNOWN when nothing has
	 * been written; the stored name goes through valueOf, which throws if it matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These helpers query the persisted status, so they report the state of the latest request
	 * even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Also record the status in the preferences, where readStatus() can find it
		this.status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
    /**
     * commit() writes synchronously, so the new status is visible to readStatus as soon as
     * setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus value) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
    }
    
    /**
     * EXTRA_STATUS comes from the status field, so callers set the failing status first; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Radio252390_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio252390_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Radio252390_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Radio252390_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);

    }

    private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(Radio252390_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio252390_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
    }
}
