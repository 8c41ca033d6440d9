/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. Callers build intents with the STORAGE_ACTION_*
 * actions and EXTRA_* keys. onHandleIntent dispatches on the action, uses a PlaylistLoader for
 * disk reads and writes and a PlaylistExpander for expansion, and keeps the result in the static
 * currentPlaylist. Every status change goes through setStatus, which writes it to
 * SharedPreferences so other components can poll it through readStatus and the is* helpers. A
 * CANCEL intent is handled on the main thread in onStartCommand, which flags the loader and
 * expander the worker is using. EXPAND and SAVE work on whatever currentPlaylist holds, so a LOAD
 * or a setCurrentPlaylist call must come first.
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

public class Radio252379_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev542436.app514676.Radio252379.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.extra.";

    /**
     * SharedPreferences file and key under which the latest status name is kept; readStatus and
     * storeStatus must use the same pair.
     */
    private static final String sharedPreferences_name = "com.mivorio.dev542436.app514676.Radio252379.PlaylistManager";
    private static final String sharedPreferences_status = "STATUS";

    public static final String STORAGE_ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String STORAGE_ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";    
	public static final String STORAGE_ACTION_SAVE = ACTION_PREFIX + "action.SAVE";  
	public static final String STORAGE_ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";       
    
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";       
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";       
    
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";    
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";    
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";    

	/**
	 * Carries PlaylistStatus.name() in the error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    /**
     * Maximum allowed age of the cached file in milliseconds; zero or a negative value accepts any
     * age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    
    /**
     * Loader for reading and writing playlists
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander for auto-expanding playlists 
     */
    private volatile Playlist.PlaylistExpander expander;
    
	/**
	 * Mirror of the last status passed to setStatus; broadcastError and the not-loaded broadcast
	 * read it, so the status must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * this class never sets it back to false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Current playlist, if any has been loaded. SharedPreferences
	 * should be used to store stuff across sessions.
	 */
	private static Playlist currentPlaylist;

	public Radio252379_PlaylistManager() {
		super("Radio252379_PlaylistManager");
	}
	    
    /**
     * Creates an intent for loading a cached playlist
     * @param context Calling context
     * @param filename Plain filename to load
     * @return Initialized intent
     */
    static Intent createLoadIntent(Context context, String filename){
    	Intent retval = new Intent(STORAGE_ACTION_LOAD, null, context, Radio252379_PlaylistManager.class);
        retval.putExtra
        (
        		EXTRA_FILENAME,
        		filename
        );
        // A max age of 0 makes loadPlaylist accept the cached file whatever its timestamp.
        retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return retval;
    }    
    
    /**
     * Returns the playlist only when the load succeeded and its timestamp is young enough.
     * Otherwise it returns null after setting NOT_FOUND, ERROR_LOADING or STALE, or it leaves the
     * status unchanged when the loader reports cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
    	// Stored in the field so onStartCommand and onDestroy can cancel this load.
    	this.loader = new Playlist.PlaylistLoader();
        Playlist retval = null;
        if(this.loader != null){
	        try{               
	            // Record when we start loading playlist
	            long t0 = System.currentTimeMillis();
	            
	            // Load playlist
	            this.loader.load(this,filename);
	            if(!loader.isCancelled() && !loader.hasFailed()){
		            // Compare timestamp to maxAgeMillis
		            long t1 = loader.timestamp;
		            // Age of the cached data. For example, t0 = 1,000,000 and a timestamp of
		            // 940,000 give an offset of 60,000, which passes the 86,400,000 limit. A
		            // timestamp later than t0 gives a negative offset and is treated as stale.
		            long offset = t0 - t1;
		            
		            // A non-positive limit skips the age check entirely.
		            if((maxAgeMillis <= 0L) || (offset >= 0L && offset <= maxAgeMillis)){
		                                        
		                // set our playlist
		                retval = loader.getPlaylist(this);
		                
		                // tell everyone we are fresh!
		                setStatus(PlaylistStatus.FRESH);
		            	
		            	// update AudioService
						AudioService.onPlaylistLoaded(retval);
		            }
		            else{
		            	setStatus(PlaylistStatus.STALE);
		            }
	            }
	        }
	        catch(FileNotFoundException err){                
	            setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch(IOException err){         	
	        	err.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return retval;
    }
    
    /**
     * Provides read-only access to SharedPreferences stored by PlaylistManager. This method should NOT be called inside 
     * the PlaylistManager service class.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
    	// Defaults to UNKNOWN when no status has been stored yet.
    	PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = contextWrapper.getSharedPreferences(sharedPreferences_name, Context.MODE_PRIVATE);
    	if(settings != null && settings.contains(sharedPreferences_status)){
    		// storeStatus writes values with name(), so valueOf maps them back; a string that is
    		// not a constant name would make valueOf throw IllegalArgumentException.
    		retval = PlaylistStatus.valueOf(settings.getString(sharedPreferences_status, PlaylistStatus.UNKNOWN.name()));
    	}
    	return retval;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio252379_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename){
		// Rejects a missing playlist or an empty filename before touching disk. The status is set
		// first so that the error broadcast carries ERROR_SAVING.
		if(playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);        			
			broadcastError(filename,null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a loader used for writing, held in the field like a load.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if(this.loader == null){
			return;
		}
		
		try{
			// Save to file
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			
			// Broadcast that we're done
	    	this.broadcastPlaylistSaved(filename);				
		}
		catch(IOException err){
			err.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);    			
			broadcastError(filename,null);
		}
	}

	/**
	 * Sets internal status variables and stores status into SharedPreferences (can be queried
	 * later w/ readStatus).
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		// Persisted so that readStatus in other components sees the same value.
		this.storeStatus(sharedPreferences_status, status);
	}	
	
	/**
	 * Runs on the main thread for every start intent, so a CANCEL can interrupt work already
	 * running on the worker thread; other actions only pass through to be queued.
	 */
	@Override
    public int onStartCommand (Intent intent, int flags, int startId){
		
		if(intent != null){
	        String action = intent.getAction();
	        if(STORAGE_ACTION_CANCEL.equals(action)){
	        	this.cancelled = true;
	        	if(this.loader != null){
	        		// Marks the current loader cancelled; onHandleIntent checks
	        		// loader.isCancelled() after the load returns.
	        		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if(this.expander != null){
	        		this.expander.cancel();
	        	}
	        	// Asks the service to stop; onDestroy then also cancels a pending or running
	        	// expander.
	        	this.stopSelf();
	        }
		}
		// Every intent, CANCEL included, is still handed to IntentService for queueing;
		// onHandleIntent has no CANCEL branch, so it does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}    
	
	private void broadcastPlaylistSaved(String filename){
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(
    			EXTRA_FILENAME,
    			filename
    	);
    	this.broadcastManager.sendBroadcast(intent);		
	}
	
	private void storeStatus(String entryKey,  PlaylistStatus entryValue){
		SharedPreferences settings = this.getSharedPreferences(sharedPreferences_name, Context.MODE_PRIVATE);
        if(settings != null){
	    	SharedPreferences.Editor settingsEditor = settings.edit();
	        if(settingsEditor != null){
	        	settingsEditor.putString(
	        			entryKey, 
	        			entryValue.name()
	        	);                    
	        	// commit writes synchronously, so the status is stored before the caller continues
	        	// and any later readStatus sees it.
	        	settingsEditor.commit();
	    	} 
        }   		
	}
	
    /**
     * Sends BROADCAST_ERROR with the current status name, adding the filename and playlist id only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId){
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
        		EXTRA_STATUS,
        		this.status.name()
        );    
    	if(filename != null){
	        intent.putExtra(
	        		EXTRA_FILENAME,
	        		filename
	        );
    	}
    	if(playlistId != null){
    		intent.putExtra(
	        	EXTRA_PLAYLIST_ID,
	        	playlistId
	        );
    	}
    	this.broadcastManager.sendBroadcast(intent);
    }	
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper){
		// Reads the persisted status, so the answer reflects the last setStatus even from outside
		// the service.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus cur = readStatus(contextWrapper);
		return (cur == PlaylistStatus.LOADING || cur == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus cur = readStatus(contextWrapper);
		return (cur == PlaylistStatus.SAVING || cur == PlaylistStatus.EXPANDING);
	}	
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	
	@Override
	public void onDestroy(){	
		// A loader is left alone while the status is SAVING, so a save in progress is not
		// interrupted; otherwise a pending or running load is marked cancelled.
		if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())){
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())){
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
    
    /**
     * Gets called by the Android system to process an intent for a service. It
     * is run on a non-UI thread.
     */
	@Override
	/**
	 * Performs processing of a LOAD, EXPAND, or SAVE request
	 */    
	protected void onHandleIntent(Intent intent){
		
		// Try loading the playlist
		if(intent != null){
	        // Dispatches on the action; any other action, including CANCEL, falls through with no
	        // effect.
	        String action = intent.getAction();
	        if(STORAGE_ACTION_LOAD.equals(action)){
	        	
		        // Set status       
		        this.setStatus(PlaylistStatus.LOADING);
		            
		        // Extract intent settings	        
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        
		        // LOAD intents without this extra accept cached data up to 86,400,000 ms old.
		        long maxAgeMillis = intent.getLongExtra(
		        		EXTRA_MAX_AGE_MILLISECS, 
		        		86400000L // default 24 hrs
		        );
		        
		        // A missing or empty filename ends the request here with ERROR_LOADING and an
		        // error broadcast.
		        if(filename == null || "".equals(filename)){
		        	setStatus(PlaylistStatus.ERROR_LOADING);		        	
    				broadcastError(filename,null);
		        	return;
		        }
		        
		        // Execute loader service
		        Playlist newPlaylist = this.loadPlaylist(filename,maxAgeMillis);
		        
		        // Check for cancellation
		        if(this.cancelled || (this.loader != null && this.loader.isCancelled()) 
		        		|| (this.expander != null && this.expander.isCancelled())){
		        	// Cancellation wins over a returned playlist: even a successfully loaded
		        	// playlist is discarded, and CANCELLED_LOADING is reported.
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);		        	
    				broadcastError(filename,null);
		        	return;
		        }		        
	        	
				// Broadcast success or failure
				if(newPlaylist != null){
			        if(newPlaylist != null){
		    	    	Intent localIntent = new Intent();
		    	    	localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    	    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	    	
		    	    	// Becomes the source for later EXPAND and SAVE requests.
		    	    	setCurrentPlaylist(newPlaylist);
		    	        localIntent.putExtra(
		    	        		EXTRA_FILENAME,
		    	        		filename
		    	        );        
		    	        localIntent.putExtra(
		    	        		EXTRA_PLAYLIST_ID,
		    	        		newPlaylist.id
		    	        );
		    	        this.broadcastManager.sendBroadcast(localIntent);
			        }
				}
		        else{		        	
		        	Intent localIntent = new Intent();
		        	localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // Lets receivers see why the load failed, for example STALE, NOT_FOUND or
		            // ERROR_LOADING as set by loadPlaylist.
		            localIntent.putExtra(
		            		EXTRA_STATUS,
		            		this.status.name()
		            );        
		            localIntent.putExtra(
		            		EXTRA_FILENAME,
		            		filename
		            );
		            
		        	this.broadcastManager.sendBroadcast(localIntent);		        	
		        }
	        }
	        else if(STORAGE_ACTION_EXPAND.equals(action)){
	        	
	        	// Set status
		        this.setStatus(PlaylistStatus.EXPANDING);
		        
		        // Make the expander service work
		        Playlist newPlaylist = null;
		        String playlistId = null;
		        // Expansion starts from the playlist left by the last LOAD or EXPAND; without one,
		        // the request fails in the final else with ERROR_EXPANDING and no ids.
		        Playlist sourcePlaylist = Radio252379_PlaylistManager.currentPlaylist;
		        
		        if(sourcePlaylist != null){
		        	
			        playlistId = sourcePlaylist.id;
			        
			        // Extract intent settings
			        int filesResId = intent.getIntExtra(
			        		EXTRA_FILES_RES_ID, 
			        		0
			        );
			        int titlesResId = intent.getIntExtra(
			        		EXTRA_TITLES_RES_ID, 
			        		0
			        );
			        int descriptionsResId = intent.getIntExtra(
			        		EXTRA_DESCRIPTIONS_RES_ID, 
			        		0
			        );      
			        int trackTypesResId = intent.getIntExtra(
			        		EXTRA_TRACK_TYPES_RES_ID, 
			        		0
			        );
			        String filename  = intent.getStringExtra(
			        		EXTRA_FILENAME			        		
			        );
			        // Saving follows only when the caller asked for it and the filename is not
			        // empty; a null filename passes this test and is then rejected by savePlaylist
			        // with ERROR_SAVING.
			        boolean saveIntoFileAfterExpanding = (
			        		!"".equals(filename) 
			        		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
			        );
			        
			        Resources resInstance = null;
			        
			        // A cancel that arrived before expansion starts ends the request with
			        // CANCELLED_EXPANDING.
			        if(cancelled){
			        	//   =====   cancelled   =====
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null,sourcePlaylist.id);			        	
			        	return;
			        }
			        else if(sourcePlaylist != null 
			        		&& (resInstance = this.getResources()) != null){
			        	
			        	// Kept in the field so that a CANCEL or onDestroy can call cancel() on it
			        	// while expand runs.
			        	this.expander = new Playlist.PlaylistExpander(
			        			sourcePlaylist.id,
			        			sourcePlaylist.title
			        	);
				        if(this.expander != null){
				        	
				        	// Convert resourceIds to arrays
				        	String[] files = resInstance.getStringArray(filesResId);
				        	String[] titles = resInstance.getStringArray(titlesResId);
				        	String[] descriptions = resInstance.getStringArray(descriptionsResId);
				        	String[] trackTypes = resInstance.getStringArray(trackTypesResId);
				        	
				        	// copy playlist settings prior to expanding
				        	this.expander.repeatMode = sourcePlaylist.repeatMode;
				        	this.expander.shuffleMode = sourcePlaylist.shuffleMode;
				        	
				        	// expand!
				        	newPlaylist = this.expander.expand(
				        			files,
					        		titles,
					        		descriptions,
				        			trackTypes
				        	).build();
				        }
			        }
			    	
			    	// Check again for cancellation
			        if(this.expander != null && this.expander.isCancelled()){
			        	// A cancel during expand discards any playlist that was built.
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null,playlistId);			        	
			        } 
			        else{
						if(newPlaylist != null){
					
							// Set status
							setStatus(PlaylistStatus.EXPANDED);
								
							// update AudioService
							AudioService.onPlaylistExpanded(
								newPlaylist
							);
							
							// Broadcast success
							if(newPlaylist != null){				
						    	Intent localIntent = new Intent();
						    	localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    	
						    	// The expanded playlist replaces the current one, so a later SAVE
						    	// writes the expanded version.
						    	setCurrentPlaylist(newPlaylist);
						        localIntent.putExtra(
						        		EXTRA_PLAYLIST_ID,
						        		newPlaylist.id
						        );
						        this.broadcastManager.sendBroadcast(localIntent);					
							}
					
							// Write expanded playlist to disk (and broadcast when saved)
							if(saveIntoFileAfterExpanding){
								// Runs after the EXPANDED broadcast; savePlaylist sends its own
								// saved or error broadcast.
								this.savePlaylist(newPlaylist, filename);
							}
						}
						else{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,playlistId);
				        }
					}
		        }
		        else{
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null,null);
		        }
	        }
	        else if(STORAGE_ACTION_SAVE.equals(action)){
	        	
	        	// Set status
	        	this.setStatus(PlaylistStatus.SAVING);
	        	
        		// Make the saver work
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Saves whatever currentPlaylist holds; a null playlist or an empty filename ends
        		// in ERROR_SAVING.
        		this.savePlaylist(Radio252379_PlaylistManager.currentPlaylist, filename);            	
	        }	        
		}
    }
    
}
