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
* Service that loads, expands and saves Playlists in response to intents.
*/
public class Radio252348_PlaylistManager extends IntentService {
	/**
	 * status holds the value last passed to setStatus. These fields are volatile because
	 * onStartCommand and onDestroy read and change them on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance and is shared with every caller of
	 * getCurrentPlaylist. Only setCurrentPlaylist replaces it.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Every action and broadcast name used here starts with this prefix; extra keys use a shorter
	 * one.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.";
	}
	
    public Radio252348_PlaylistManager() {
        super("Radio252348_PlaylistManager");
    }

	/**
	* Create an intent that loads the playlist from the given file regardless of its age.
	*/
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.action.LOAD", null,
				context, Radio252348_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the age check in loadPlaylist, so even an old file is used.
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
    
    @Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file is written to the end; a running
		// expansion is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}   

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
				String filepath = filename;
                // Used when the LOAD intent carries no age: 24 × 3,600,000 = 86,400,000 ms.
                long defaultAge = 24L * (1000 * 60 * 60); // 24 hours in milliseconds
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultAge);
            	// A missing or empty filename is reported as ERROR_LOADING without opening any
            	// file; when it was null the error broadcast carries no filename.
            	if (filepath == null || "".equals(filepath)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else {
            		Playlist playlist = loadPlaylist(filepath, maxAgeMillisecs);
            		// Cancellation wins over the result, so a playlist that did load is still
            		// reported as CANCELLED_LOADING.
            		if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            		else if (playlist != null) {
            			broadcastPlaylistLoaded(playlist, filename);
            		}
					else {
						// The status left by loadPlaylist, such as STALE or NOT_FOUND, tells
						// receivers why nothing was loaded.
						broadcastPlaylistNotLoaded(filename);
					}
            	}
            }
            else if ("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on the shared current playlist, so one must have been loaded or
            	// set beforehand. Without one the error broadcast carries neither filename nor id.
            	Playlist playlistIn = Radio252348_PlaylistManager.getCurrentPlaylist();
            	if (playlistIn == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String playlistId = playlistIn.id;
            	// A missing resource id stays 0, which getStringArray rejects with
            	// Resources.NotFoundException.
            	int filesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", 0);
            	int titlesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", 0);
            	int descriptionsResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	int trackTypesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				// A null filename passes the check below, and savePlaylist then reports
				// ERROR_SAVING.
				String filename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
				// playlist is not saved unless filename has a value
				boolean savePlaylist = (!("".equals(filename))) && intent.getBooleanExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
					false);
            	Playlist playlistOut = null;
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}
            	else if (playlistIn == null) {
					playlistOut = null;
				}
            	else {
            		Resources resources = getResources();
            		if (resources != null) {
       		       		// Kept in a field so a CANCEL handled on the main thread, or onDestroy,
       		       		// can stop this expansion.
       		       		expander = new Playlist.PlaylistExpander(playlistIn.id, playlistIn.title);
            			if (expander != null) {
            				String[] urls = resources.getStringArray(filesResId);
            				String[] titles = resources.getStringArray(titlesResId);
            				String[] descriptions = resources.getStringArray(descriptionsResId);
            				String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlistIn.description;
							expander.imageUrl = playlistIn.imageUrl;
							expander.author = playlistIn.author;
							expander.link = playlistIn.link;
            				playlistOut = expander.expand(urls, titles, descriptions, 
									trackTypes).build();
            			}
            		}
            	}
        		// Checked before the result, so a cancelled expansion is reported as cancelled
        		// even when it produced a playlist.
        		if (expander != null && expander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
        		}
				else if (playlistOut != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist. The broadcast below then replaces
					// the current playlist with the expanded one.
					AudioService.onPlaylistExpanded(playlistOut);
          			if (playlistOut != null) {
	            		broadcastPlaylistExpanded(playlistOut);
		        	}
					// Saving comes last, so the stored status moves on from EXPANDED to SAVED or
					// ERROR_SAVING.
					if (savePlaylist) {
						savePlaylist(playlistOut, filename);
					}
				}
				else {
         			setStatus(PlaylistStatus.ERROR_EXPANDING);
          			broadcastError(null, playlistId);
				}           
            }
            else if ("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current. With none, or without a filename,
            	// ERROR_SAVING is broadcast.
            	Playlist playlistOut = Radio252348_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistOut, filename);            	
            }
            else if ("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.action.CANCEL".equals(action)) {
            	// do nothing
            }
        }
    }

	/**
	* Load a Playlist from a specified file and return it.
	*
	* @param filepath Name and location of the file to be loaded.
	* @param maxAgeMillisecs Only return the playlist if the file is no older
	*		    than this many milliseconds; 0 or less disables the check.
	* @return The loaded Playlist if successful, otherwise null.
	*/
	private Playlist loadPlaylist(final String filepath, final long maxAgeMillisecs) {
		Playlist playlistOut = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// its age.
				long now = System.currentTimeMillis(); // in milliseconds
				loader.load(this, filepath);
				// A cancelled or failed load returns null and leaves status as it was before the
				// call.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = now - loader.timestamp; 
					// do not use the playlist if it wasn't
					// updated reasonably recently
					if (!(maxAgeMillisecs > 0) || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlistOut = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // pass the loaded playlist to AudioService
                        AudioService.onPlaylistLoaded(playlistOut);

					}
					else {
						setStatus(PlaylistStatus.STALE);
					}	
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlistOut;
	}

	/**
	* Return the status of the current playlist.
	*
	* @return The current PlaylistStatus or PlaylistStatus.UNKNOWN if status
	*		  has not been stored in shared preferences.
	*/
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		// Reads the stored status rather than a service field, so any component can ask even when
		// the service is not running. A stored name that is not a PlaylistStatus makes valueOf
		// throw IllegalArgumentException.
		PlaylistStatus statusOut = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager", 
			Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				// actual status is the string version of the enum
				String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				statusOut = PlaylistStatus.valueOf(statusString);
			}                    
		}
		return statusOut;
	}
	
	/**
	* Return true if current status is LOADING or EXPANDING.
	*/
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	* Return true if current status is SAVING or EXPANDING.
	*/
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	* Return true if current status is EXPANDING.
	*/
	static boolean isExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	* Return the loaded and/or expanded playlist.
	*
	* @return The playlist or null if no playlist was loaded or expanded.
	*/
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	* Save a Playlist to the specified file.
	*
	* @param playlist The playlist to be saved.
	* @param filename Name of the file to save to.
	*/
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Both a playlist and a non-empty filename are required. Otherwise ERROR_SAVING is stored
		// and broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// start with the current playlist used as the source
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return; // early return for success	
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// unsuccessful because playlist == null,
		//   filename is not set or save threw IOException
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field feeds broadcasts from this instance, and the stored copy feeds getStatus.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(String propertyName, final PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(propertyName, status.name());
				// commit() writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// keep the playlist and pass its id to interested receivers
			setCurrentPlaylist(playlist);

			broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
			broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// the expanded playlist replaces the current playlist
			// and its id is passed to interested receivers
			setCurrentPlaylist(playlist);

			broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status says which step failed. Filename and playlist id are added only when they are
		// known.
		broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
     * Handles cancellation requests sent through intents before passing
     * the intent on to the IntentService.
     *
     * @param intent The intent; a CANCEL action cancels a load or expansion operation.
     * @param flags Passed on to the IntentService.
     * @param startId Passed on to the IntentService.
     *
     * @return The result of the IntentService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time. It would see the CANCEL only after the running load or expansion had
			// finished.
			if ("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// if loader is currently loading, setting
				// loaderState to cancel will cause the 
				// load method to exit
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}					
        }
        // CANCEL is passed on too, so it is queued and later reaches onHandleIntent, which ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
