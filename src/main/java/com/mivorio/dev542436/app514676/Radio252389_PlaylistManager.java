/*
 * Runs playlist work as a queued background service: load, expand and save requests arrive as
 * intents and are handled one at a time by onHandleIntent on the service's worker thread. A cancel
 * request is acted on at once in onStartCommand by flagging the current loader and expander. Every
 * step goes through setStatus, which keeps the status in a field and also in private
 * SharedPreferences, so other components can poll it through readStatus, isBusy and isWorking.
 * Outcomes are sent as local broadcasts, and a loaded or expanded playlist is kept in the static
 * currentPlaylist, which a later expand or save reads.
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

public class Radio252389_PlaylistManager  extends IntentService {
	
	/**
	 * Name of the private SharedPreferences file that writeStatus and readStatus share; setStatus
	 * always writes under the key "STATUS", which readStatus reads.
	 */
	private static final String INSTANCE_NAME = "com.mivorio.dev542436.app514676.Radio252389.PlaylistManager"; //$NON-NLS-1$ 
	
	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status       = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
    /**
     * Static, so the last loaded or expanded playlist outlives a single service instance; EXPAND
     * and SAVE act on it rather than on playlist data carried in the intent.
     */
    private static Playlist 							currentPlaylist;
    
	private LocalBroadcastManager broadcaster;
	
	private static final String ACTION_PREFIX = "com.mivorio.dev542436.app514676.Radio252389.PlaylistManager."; //$NON-NLS-1$
	private static final String ACTION_LOAD   = ACTION_PREFIX	+ "action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_SAVE   = ACTION_PREFIX	+ "action.SAVE"; //$NON-NLS-1$
	private static final String ACTION_EXPAND = ACTION_PREFIX	+ "action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_CANCEL = ACTION_PREFIX	+ "action.CANCEL"; //$NON-NLS-1$

	private static final String BCAST_PREFIX  = ACTION_PREFIX	+ "broadcast."; //$NON-NLS-1$
    static final String BCAST_PLAYLIST_LOADED    = BCAST_PREFIX + "PLAYLIST_LOADED"; //$NON-NLS-1$
    static final String BCAST_PLAYLIST_NOT_LOADED= BCAST_PREFIX + "PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    static final String BCAST_PLAYLIST_EXPANDED  = BCAST_PREFIX + "PLAYLIST_EXPANDED"; //$NON-NLS-1$
    static final String BCAST_PLAYLIST_SAVED     = BCAST_PREFIX + "PLAYLIST_SAVED"; //$NON-NLS-1$
    static final String BCAST_ERROR = BCAST_PREFIX	+ "ERROR"; //$NON-NLS-1$
    
    public static final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.extra."; //$NON-NLS-1$
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; //$NON-NLS-1$
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; //$NON-NLS-1$
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; //$NON-NLS-1$
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; //$NON-NLS-1$
    
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets a max age of 0, which makes loadPlaylist skip its staleness check and always parse the
	 * file; an intent without this extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio252389_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	/**
	 * Uses commit rather than apply, so the new status is written before the caller moves on and
	 * readStatus in another component sees it right away.
	 */
	private void writeStatus( final String key, final PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences( Radio252389_PlaylistManager.INSTANCE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( key, status.name());
				editor.commit();
			}
		}
	    
	}

	/**
	 * Returns UNKNOWN until a status has been written; the stored name must match a PlaylistStatus
	 * constant, since valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences( INSTANCE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public Radio252389_PlaylistManager() {
        super("Radio252389_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
		// cancel any unfinished load or expansion before calling super
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
			// A loader is left alone while status is SAVING so that a save in progress is not cut
			// short; only a pending or running load is marked cancelled.
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
    	super.onDestroy();
    }
    
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as soon as the intent is delivered, so a cancel reaches the
		// loader or expander while onHandleIntent is still busy with an earlier intent; the intent
		// is still passed to super and later reaches onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// note cancelled flag and stop any running load or expansion
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// Taken before the load, so the file's age is measured against the moment loading
				// began.
				long now = System.currentTimeMillis();  // time now in milliseconds

				store.load( this, filename);
				// If the loader was cancelled or failed without throwing, no status is set here,
				// so it stays LOADING and null is returned.
				if (! store.isCancelled() && ! store.hasFailed()) {
					long age = now - store.timestamp;
					// A max age of 0 or less disables the check, and a timestamp in the future
					// (negative age) also counts as stale; e.g. with a max age of 86400000 and a
					// file saved 90000000 ms ago, status becomes STALE and null is returned.
					if (maxAgeMillisecs > 0 &&					
							(age < 0L || age > maxAgeMillisecs)) {
						// no need to parse file to create Playlist - it's stale
						setStatus( PlaylistStatus.STALE);
						
					} else {
						// Only a fresh file is parsed, and AudioService hears of the playlist
						// before onHandleIntent stores it as currentPlaylist.
						p = store.getPlaylist( this);
						setStatus( PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus( PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Intent reply;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus( PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long max_age_ms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

				// An empty or missing filename is rejected before any loader is made;
				// broadcastError then leaves out the filename extra when it is null.
				if (filename == null || "".equals(filename)) { //$NON-NLS-1$
					
					setStatus( PlaylistStatus.ERROR_LOADING);
					broadcastError( filename, null);
					
				} else {
					Playlist p = loadPlaylist( filename, max_age_ms);
					
					// Cancellation outranks any result: the service-wide flag, the loader just
					// used, or an expander left over from an earlier EXPAND each turn the outcome
					// into CANCELLED_LOADING, even when p was loaded.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus( PlaylistStatus.CANCELLED_LOADING);
						broadcastError( filename, null);
						
					} else if (p != null) {
						if (p != null) {
							reply = new Intent();
							reply.setAction    (BCAST_PLAYLIST_LOADED);
							reply.addCategory  (Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success, so a failed or
							// cancelled load keeps the previous playlist for later EXPAND or SAVE
							// requests.
							currentPlaylist = p;
							reply.putExtra     (EXTRA_FILENAME, filename);
							reply.putExtra     (EXTRA_PLAYLIST_ID, p.id);
							broadcaster.sendBroadcast( reply);
						}	
						
					} else {
						// The status extra tells receivers why nothing was loaded, e.g. STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without an
						// exception.
						reply = new Intent();
						reply.setAction    (BCAST_PLAYLIST_NOT_LOADED);
						reply.addCategory  (Intent.CATEGORY_DEFAULT);
						reply.putExtra     (EXTRA_STATUS, status.name());
						reply.putExtra     (EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast( reply);
					}
				}
			// Expand Action(s)
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus( PlaylistStatus.EXPANDING);
				Playlist unexpanded = getCurrentPlaylist();
				String playlistId = null;
				
				if (unexpanded != null) {
					playlistId = unexpanded.id;
				
					Playlist expanded = null;
					// Each array id extra defaults to 0 when absent; all four arrays are read and
					// passed to the expander together, so callers must supply all four.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int description_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean save_after_expanding = 
												((! "".equals(filename)) && //$NON-NLS-1$
											intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// A cancel that arrived earlier stops the expansion before any resources are
					// read.
					if (cancelled) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, unexpanded.id);
						return;
					
					} else if (unexpanded != null) {
						final Resources res = getResources();
	
						if (res != null) {
							String[] files, titles, descriptions, track_types;
							
							this.expander = new Playlist.PlaylistExpander (unexpanded.id,
							                                          unexpanded.title);
							if (this.expander != null) {
								files = res.getStringArray( files_res_id);
								titles = res.getStringArray( titles_res_id);
								descriptions = res.getStringArray(description_res_id);
								track_types = res.getStringArray( track_types_res_id);
								expander.description = unexpanded.description;
								expander.author = unexpanded.author;
								expanded = expander.expand(files, titles, descriptions, track_types).build();
							}
						}
					}
					
					// The expander may have been cancelled from onStartCommand while expand ran,
					// in which case its result is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlistId);
					
					} else if (expanded != null) {
						setStatus( PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(expanded);
	
						if (expanded != null) {
							reply = new Intent();
							reply.setAction    (BCAST_PLAYLIST_EXPANDED);
							reply.addCategory  (Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							reply.putExtra     (EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast( reply);							
						}

						// Saving runs inside the same intent after the EXPANDED broadcast, so
						// receivers get EXPANDED before SAVED or an error.
						if (save_after_expanding) {
							savePlaylist( expanded, filename);
						}
						
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING);
						broadcastError( null, playlistId);
					}
					
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus( PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; with none set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist( currentPlaylist, filename);
				
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// cancellation is handled in onStartCommand
		    }
		}
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
			setStatus( PlaylistStatus.ERROR_SAVING);
			broadcastError( filename, null);
		
		} else {
			setStatus( PlaylistStatus.SAVING);
			// Replacing store with a loader wrapping the playlist while status is SAVING means
			// onDestroy will not cancel this save.
			store = new Playlist.PlaylistLoader(playlist);
			try {
				if (store != null) {
					store.save( this, filename);
					setStatus( PlaylistStatus.SAVED);
					broadcastPlaylistSaved( filename);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING);
				broadcastError( filename, null);
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist pls) {
		currentPlaylist = pls;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
		}

	/**
	 * These read the stored status rather than the field, so any component can call them without a
	 * service instance.
	 */
	static boolean isBusy(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING|| status == PlaylistStatus.EXPANDING);
		}

	static boolean isWorking(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		}

	// update preference "STATUS" with this playlist status
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatus( "STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent reply = new Intent();
		reply.setAction    (BCAST_PLAYLIST_SAVED);
		reply.addCategory  (Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast( reply);
	}
	
	private void broadcastError(String file_in_error, String unexpanded_pls_id) {
		Intent reply = new Intent();
		reply.setAction    (BCAST_ERROR);
		reply.addCategory  (Intent.CATEGORY_DEFAULT);
		// The status extra is always present; filename and playlist id are added only when
		// non-null.
		reply.putExtra     (EXTRA_STATUS, status.name());
		if (file_in_error != null) {
			reply.putExtra(EXTRA_FILENAME, file_in_error);
		}
		if (unexpanded_pls_id != null) {
			reply.putExtra(EXTRA_PLAYLIST_ID, unexpanded_pls_id);
		}
		broadcaster.sendBroadcast( reply);
	}

}
