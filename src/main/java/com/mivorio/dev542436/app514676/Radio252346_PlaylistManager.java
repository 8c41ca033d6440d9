/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string. Each step records a PlaylistStatus both in the
 * volatile status field and in private shared preferences, so readStatus and the isBusy and
 * isExpanding checks can answer from any component. Results go out as local broadcasts. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which a later expand request uses as
 * its source and a save request writes out. Cancel intents are caught in onStartCommand on the
 * main thread, which sets the flags the worker checks after loading and before expanding.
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

// ============================================================================
//  Helper service that loads, expands or saves a playlist.
//
//  The activity calling this service is expected to implement a broadcast 
//  receiver to receive status update messages and then call back to the 
//  service for the playlist object.
// ============================================================================
public class Radio252346_PlaylistManager extends IntentService {


	// Tasks this service can perform
	private static final String ACTION_LOAD = Radio252346_PlaylistManager.getActionPrefix() + "action.LOAD";
	/**
	 * Every action and broadcast string starts with the getActionPrefix value, so receivers must
	 * build their intent filters from that same prefix to match.
	 */
	private static final String ACTION_EXPAND = Radio252346_PlaylistManager.getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = Radio252346_PlaylistManager.getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = Radio252346_PlaylistManager.getActionPrefix() + "action.CANCEL";


	// Status updates of playlist loader task
    private static final String BROADCAST_PLAYLIST_LOADED = Radio252346_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * The not-loaded broadcast carries the status name, such as STALE or NOT_FOUND, so a receiver
     * can tell why no playlist came back.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio252346_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = Radio252346_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = Radio252346_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Error broadcasts also carry the status name, plus the filename or playlist id when they are
	 * known.
	 */
	private static final String BROADCAST_ERROR = Radio252346_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	
	// Intent extras
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
	/**
	 * Max age in milliseconds; zero or less turns off the freshness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";
	/**
	 * Resource ids of the string arrays read during expansion; each defaults to 0 when the intent
	 * lacks it.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	// Keep track of the status/state of the playlist, file-io or expander tasks
	private static final String FILE_IO_STATUS = "STATUS";	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError and the not-loaded broadcast send its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Private preferences file that holds the persisted status under the FILE_IO_STATUS key.
	 */
	private static final String PREFERENCES = "com.mivorio.dev542436.app514676.Radio252346.PlaylistManager";
	/**
	 * Set once a cancel intent arrives; the worker reads it after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	
	
	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * 60 * 24 * 60 * 1000 = 86,400,000 ms, used only when a load intent lacks the max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 60 * 24 * 60 * 1000; // One day
	
	
	/**
	 * The current loader or saver and the current expander are kept here so that onDestroy and
	 * onStartCommand can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileOp;	
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives a single service instance; shared by getCurrentPlaylist,
	 * setCurrentPlaylist and the intent handlers.
	 */
	private static Playlist currentPlaylist;
	
	
    /**
     * IntentService takes this name for its worker thread.
     */
    public Radio252346_PlaylistManager() {
        super("Radio252346_PlaylistManager");
    }

    
    // Returns an Intent that will tell the PlaylistManager service to load a playlist
    // from the given file
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio252346_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is; without this extra
        // the one-day default would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    
    // Performs blocking IO to load a playlist
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        fileOp = new Playlist.PlaylistLoader();
        if (fileOp != null) {
            try {
            	// now is taken before the read. With the one-day default, a file stamped 2 hours
            	// earlier gives 7,200,000 <= 86,400,000 and is FRESH, while one stamped 25 hours
            	// earlier is STALE.
            	long now = System.currentTimeMillis();
	            fileOp.load(this, filename);
	            // A cancelled or failed load leaves playlist null without changing status, so the
	            // caller's LOADING stays in place.
	            if (!fileOp.isCancelled() && !fileOp.hasFailed()) {
	            	long age = now - fileOp.timestamp;
	            	// A negative age, from a timestamp later than now, counts as stale unless the
	            	// check is turned off.
	            	if (maxAgeMilliseconds <= 0 || age >= 0 && age <= maxAgeMilliseconds) {
		            	playlist = fileOp.getPlaylist(this);
		            	setStatus(PlaylistStatus.FRESH);
		            	// The audio service hears about a fresh playlist here, before
		            	// onHandleIntent sends the loaded broadcast.
		            	AudioService.onPlaylistLoaded(playlist);
	            	} else {
	            		setStatus(PlaylistStatus.STALE);  // Old playlist
	            	}
	            }
            } catch (FileNotFoundException e) {
            	// A missing file is reported as NOT_FOUND rather than as a load error.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }   
	
    
	// Reads the last persisted status from the shared preferences; UNKNOWN if none has been stored
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(FILE_IO_STATUS)) {
    	   	// valueOf throws on a name that matches no constant, so stored names must stay valid
    	   	// PlaylistStatus names.
    	   	myStatus = PlaylistStatus.valueOf(prefs.getString(FILE_IO_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return myStatus;
	}	    
	
	
	// Used to help create a unique action string for intent filters
	public static String getActionPrefix() {
		return "com.mivorio.dev542436.app514676.Radio252346.PlaylistManager.";
	}
    
    
	// Update the currently loaded or expanded playlist
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    
    // Saves a playlist as XML
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast, before any write.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader is built around the playlist to write it out; holding it in fileOp lets
		// onDestroy and onStartCommand reach it.
		fileOp = new Playlist.PlaylistLoader(playlist);
		if (fileOp != null) {
			
			// Save the XML
			try {
				fileOp.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}				
		}			
	}
    
    
	// Update the status of file-operations or expansion tasks in memory and on disk
	private void setStatus(PlaylistStatus value) {
		// Memory and preferences are updated together, so readStatus in another component sees the
		// same value the broadcasts report.
		status = value;
		persistStatus(FILE_IO_STATUS, value);
	}
	
	
    private void broadcastSaved(String filename) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(broadcastIntent);
    }
	
    
    // Save a status in the shared preferences
    private void persistStatus(String key, PlaylistStatus value) {
    	SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			// The enum name is stored so readStatus can map it back with valueOf; commit
    			// writes synchronously.
    			editor.putString(key, value.name());
    			editor.commit();
    		}
    	}
    }
    
    
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// This reads the current status, so callers set the status before they broadcast the
    	// error.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}    	
    	if (playlistId != null) {
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    
    // Returns the playlist that the service has either loaded or expanded
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
	
	
	// Check if the service is currently expanding a playlist in the background
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as busy in this check and in isBusySaving; an expand request can end
		// with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Create local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    
    @Override
    public void onDestroy() {
    	
    	// Cancel the file operation unless a save is in progress
    	if (status != PlaylistStatus.SAVING && fileOp != null && (fileOp.isPending() || fileOp.isRunning())) {
    		fileOp.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    

    @Override
    protected void onHandleIntent(Intent workIntent) {
    	if (workIntent != null) {
            final String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before validation, so isBusyLoading reports true while the
            	// request runs.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            	long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;            			
            	}
            	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            	// Cancellation wins over any result: a set flag, a cancelled loader or a cancelled
            	// expander each yields CANCELLED_LOADING, even if a playlist was read.
            	if (cancelled || (fileOp != null && fileOp.isCancelled()) || (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;    
            	}
            	if (playlist != null) {
            		if (playlist != null) {
	                	Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// currentPlaylist is set before the broadcast goes out, so a receiver
	            		// calling getCurrentPlaylist gets this playlist.
	            		currentPlaylist = playlist;
	                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                	broadcastManager.sendBroadcast(broadcastIntent);
            		}
            		return;
            	}            	
            	// This is reached when loadPlaylist returned null, and the status extra is then
            	// STALE, NOT_FOUND, ERROR_LOADING or a LOADING left in place.
            	Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            	broadcastManager.sendBroadcast(broadcastIntent);
            	
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// The source is the playlist last loaded or expanded; with none, the request ends
            	// with ERROR_EXPANDING and no id.
            	Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist != null) {
                	String currentPlaylistId = sourcePlaylist.id;
                	
                	
                	// Get the intent parameters from the intent
                	int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String expandedFilename = workIntent.getStringExtra(EXTRA_FILENAME);
                	boolean saveAfterExpanding = false;
                	// A null filename passes this test, so the flag is still read and savePlaylist
                	// then rejects the name with ERROR_SAVING; an empty name skips saving.
                	if (!"".equals(expandedFilename)) {
                		saveAfterExpanding = workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	}


                	// Expand the playlist
                	Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion begins stops the request here.
                    if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, sourcePlaylist.id);
                		return;
	                    
                    } else if (sourcePlaylist != null) {
            			Resources resources = getResources();
            			if (resources != null) {
            				expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
	                        if (expander != null) {
	                			
			                	// Get static string resources
			                	String fileStrings[] = resources.getStringArray(filesResId);
			                	String titleStrings[] = resources.getStringArray(titlesResId);
			                	String descriptionStrings[] = resources.getStringArray(descriptionsResId);
			                	String trackTypeStrings[] = resources.getStringArray(trackTypesResId);
			                	
			                	// Expansion runs on the worker thread, and onStartCommand may
			                	// cancel the expander while it does.
			                	expandedPlaylist = expander.expand(fileStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
	                        }
                        }
                    }
                    // This is checked before the result, so a cancel during expansion wins even if
                    // a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, currentPlaylistId);
	                   
                    } else if (expandedPlaylist != null) {                    			

                		// Update status
                		setStatus(PlaylistStatus.EXPANDED);
                		
                		// Notify the audio service
                		AudioService.onPlaylistExpanded(expandedPlaylist);
                		
                		// Notify main activity
                		if (expandedPlaylist != null) {
                			Intent broadcastIntent = new Intent();
    	                	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			
	                		// The expanded playlist replaces the source before the broadcast, so a
	                		// later expand or save uses it and receivers can fetch it after the
	                		// broadcast.
	                		currentPlaylist = expandedPlaylist;
	                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    	            	broadcastManager.sendBroadcast(broadcastIntent);
    	            	}
        	            
                        // Saving moves status on to SAVING and then SAVED or ERROR_SAVING, so
                        // EXPANDED is the final status only when no save is requested.
                        if (saveAfterExpanding) {
                    		savePlaylist(expandedPlaylist, expandedFilename);
                        }
                    } else {
                    	// A null result with no cancel reports the source playlist's id.
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, currentPlaylistId);
                    }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}

            } else if (ACTION_SAVE.equals(action)) {    	
            	// SAVING is set here and again inside savePlaylist, which turns it into
            	// ERROR_SAVING when currentPlaylist or the filename is missing.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	
            	// Cancellation is handled in onStartCommand
            }
        }        
    }	
    
    
	// Cancel requests are handled here as soon as they arrive, ahead of the work queue
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Work already under way is stopped directly through the loader state and the
			// expander; the flag covers the checks the worker makes later.
			cancelled = true;
			if (fileOp != null) {
				fileOp.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf ends the service, and its onDestroy repeats the cancel for any loader or
			// expander that is still pending or running.
			stopSelf();
		}
		// The cancel intent is still handed to super, which queues it for onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}  
}
