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

/**
 * This is a manager that services intents for loading, expanding and saving playlists.
 * Requests are queued and serviced sequentially on a background thread, and the
 * results are reported through local broadcasts.
 */
public class Radio252414_PlaylistManager extends IntentService {


	/**
	 * IntentService needs a public no-argument constructor so the system can create it; the name
	 * passed to super names its worker thread.
	 */
	public Radio252414_PlaylistManager() {
		super("Radio252414_PlaylistManager");
	}

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * This is the action used to load a playlist.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev542436.app514676.Radio252414.PlaylistManager.action.LOAD";
	
	
	/**
	 * This is the action used to expand an already-loaded playlist.
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev542436.app514676.Radio252414.PlaylistManager.action.EXPAND";
	
	
	/**
	 * This is the action used to save a playlist.
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev542436.app514676.Radio252414.PlaylistManager.action.SAVE";

	
	
	/**
	 * This is used in the intent that broadcasts successfully loaded playlist.
	 */
	public static final String PLAYLIST_LOADED = "com.mivorio.dev542436.app514676.Radio252414.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	
	/**
	 * This is used in the intent that tells the service to cancel any ongoing operation.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev542436.app514676.Radio252414.PlaylistManager.action.CANCEL";
	
	
	/**
	 * This is used in the intent that broadcasts that a playlist was not loaded.
	 */
	public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev542436.app514676.Radio252414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	
	/**
	 * This is used in the intent that broadcasts that a playlist was loaded and expanded.
	 */
	public static final String PLAYLIST_EXPANDED = "com.mivorio.dev542436.app514676.Radio252414.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * This is used in the intent that is broadcast to indicate that errors have occurred.
	 */
	public static final String ERROR = "com.mivorio.dev542436.app514676.Radio252414.PlaylistManager.broadcast.ERROR";
	
	/**
	 * This is used in the intent that broadcasts that a playlist was saved.
	 */
	public static final String PLAYLIST_SAVED = "com.mivorio.dev542436.app514676.Radio252414.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * This is passed as an extra in the intent to load a playlist ({@link #ACTION_LOAD}),
	 * containing the filename to load.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
	
	
	/**
	 * This is passed as an extra in the intent to load a playlist ({@link #ACTION_LOAD}),
	 * containing the maximum acceptable age, in millisecs.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	
	/**
	 * This is passed as an extra in the intent to expand the loaded playlist ({@link #ACTION_EXPAND}),
	 * containing the resource ID of the string-array for track filenames.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
	
	
	/**
	 * This is passed as an extra in the intent to expand the loaded playlist ({@link #ACTION_EXPAND}),
	 * containing the resource ID of the string-array for track titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
	
	
	/**
	 * This is passed as an extra in the intent to expand the loaded playlist ({@link #ACTION_EXPAND}),
	 * containing the resource ID of the string-array for track descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	
	/**
	 * This is passed as an extra in the intent to expand the loaded playlist ({@link #ACTION_EXPAND}),
	 * containing the resource ID of the string-array for track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	
	/**
	 * This is passed through in the {@link #PLAYLIST_LOADED} broadcast so that the loaded
	 * playlist can be identified.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
	
	
	/**
	 * This is passed through in the {@link #ERROR} broadcast so that the error
	 * can be identified.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";
	
	
	/**
	 * This is the extra returned when broadcasting {@link #PLAYLIST_SAVED} to identify
	 * the file that was saved.
	 */
	private static final String EXTRA_SAVE_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
	
	
	/**
	 * This is passed as an extra in the {@link #ACTION_EXPAND} intent to indicate whether the
	 * component should save the playlist after expanding it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * This is the status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * This is used to signal a cancellation. 
	 */
	private volatile boolean cancelled;
	
	/**
	 * This is the instance of the loader that loads or saves the playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	
	/**
	 * This is instance of the expander that expands the loaded playlist. 
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	// ----------------------------------------------------
	// All static methods are in this section.
	// ----------------------------------------------------
	
	
	/**
	 * This is the current playlist.
	 */
	private static Playlist playlist;
	
	
	/**
	 * This is used by other components to get the current playlist.
	 * @return Returns the playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist lives in a static field, so it outlives this service, which stops once its
		// queue is empty. It is null until a load, an expand or setCurrentPlaylist stores one.
		return playlist;
	}
	
	/**
	 * This is used by other components to set the current playlist.
	 * @param playlist The playlist to set.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// broadcastLoaded and broadcastExpanded also assign this field, so a later load or expand
		// replaces what is set here.
		Radio252414_PlaylistManager.playlist = playlist;
	}
	
	/**
	 * This is used to retrieve the stored playlist status from outside the service.
	 * @param context The context used to open the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Defaults
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The file name and the "STATUS" key must match saveStatus and setStatus, or this always
		// returns UNKNOWN.
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252414.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException unless the stored string is the name of a
		// PlaylistStatus constant, so stored names must stay valid constant names.
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Returns the prefix of this service's names.
	 */
	public static String getPrefix() {
		// This matches the ACTION_*, PLAYLIST_* and ERROR names but not the EXTRA_* keys, which
		// lack the "Radio252414." part.
		return "com.mivorio.dev542436.app514676.Radio252414.PlaylistManager.";
	}
	
	
	/**
	 * This is used to determine whether the stored status is {@link PlaylistStatus#EXPANDING}.
	 * @param context The context used to read the status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		
		// This reads the persisted status, not the service field, so it works from other
		// components and after the service has stopped.
		PlaylistStatus status = readStatus(context);
		expanding = (status == PlaylistStatus.EXPANDING);
		
		return expanding;
	}
	
	
	/**
	 * This is used to retrieve the status from the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;
		
		PlaylistStatus status = readStatus(context);
		loadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		
		return loadingOrExpanding;
	}
	
	
	/**
	 * This is used to retrieve the status from the service.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;
		
		PlaylistStatus status = readStatus(context);
		savingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		
		return savingOrExpanding;
	}
	
	/**
	 * This is used to create an intent for loading the playlist.
	 * @param context A context, usually the calling Activity.
	 * @param filename The filename of the playlist.
	 * @return Returns an intent that starts this service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio252414_PlaylistManager.ACTION_LOAD, null, 
		                           context, 
		                           Radio252414_PlaylistManager.class);
		
		// A null or empty filename is accepted here, but onHandleIntent answers it with
		// ERROR_LOADING. A max age of 0 disables the age check in loadPlaylist.
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// This ensures that the file is always reloaded
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	

	// ----------------------------------------------------
	// All Android-invoked methods are in this section.
	// ----------------------------------------------------
	
	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before onHandleIntent runs, because every broadcast goes through it.
		// Its broadcasts reach only receivers in this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * A pending or running load is marked cancelled unless a save is under way, so a save in
	 * progress is not interrupted. The expander is cancelled in either case.
	 */
	@Override
	public void onDestroy() {
		
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}
	
	
	/**
	 * This runs on the single worker thread, one intent at a time in arrival order. Cancellation
	 * arrives on the main thread through onStartCommand, which is why cancelled, loader and
	 * expander are volatile. Each branch sets its status first, so readStatus reports it while the
	 * work runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// Update status
				setStatus(PlaylistStatus.LOADING);
				
				// If the extra is missing, the age limit defaults to 86,400,000 ms (24 × 60 × 60 ×
				// 1000). createLoadIntent always passes 0 instead.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				
				// A null filename and an empty one both take the error branch.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING through ERROR rather than PLAYLIST_NOT_LOADED.
					if (cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						// Note that this is an updated status since
						// a cancellation changes the status
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// Broadcast a cancellation
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						this.broadcastLoaded(filename, playlist);
					}
					else {
						// EXTRA_STATUS carries the status left by loadPlaylist, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						final Intent errorIntent = new Intent();
						errorIntent.setAction(PLAYLIST_NOT_LOADED);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_STATUS, status.name());
						errorIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(errorIntent);
					}
				}
				// Missing filename
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Broadcast an error.
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				// Update status
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				
				// The static field is copied to a local so a concurrent setCurrentPlaylist cannot
				// swap the playlist mid-expansion.
				final Playlist playlist = Radio252414_PlaylistManager.playlist;
				String playlistId = null;
				
				if (playlist != null) {
					// The ID is taken before expanding so error broadcasts can still name the
					// playlist.
					playlistId = playlist.id;
					// 0 is not a valid resource ID, so getStringArray below throws
					// Resources.NotFoundException unless all four IDs are supplied.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the extra set to true and a non-empty filename. A null
					// filename passes this test, but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					
					
					// Check for cancellation
					if (cancelled) {
						// Checking here skips the expansion when a cancel arrived while this
						// intent was still queued.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Broadcast a cancellation
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						// Resolve the resources
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is kept in the field so onStartCommand and onDestroy
							// can cancel it while addTracks runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// Fill the arrays
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								
								// Metadata comes from the loaded playlist; only the tracks come
								// from the resource arrays.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// This is checked after build because a cancel can land during addTracks, and
					// it takes precedence over any playlist already built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Broadcast a cancellation
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							// Update status
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService receives the expanded playlist before
							// broadcastExpanded replaces the static field.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							broadcastExpanded(expandedPlaylist);
							
							// The save runs after the broadcast, so the status moves on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						}
						else {
							// Update status
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							// Broadcast an error.
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					
					
					// Update status
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Broadcast an error.
					broadcastError(null, playlistId);
				}
			}
			// Saving the entire playlist
			else if (ACTION_SAVE.equals(action)) {
				
				// Update status
				setStatus(PlaylistStatus.SAVING);
				
				// This saves whatever playlist is current at this moment. A null playlist or a
				// missing filename yields ERROR_SAVING.
				final Playlist playlist = Radio252414_PlaylistManager.playlist;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Requires no action - it is handled in onStartCommand()
			}
		}
	}


	
	/**
	 * Sets the cancelled flag if a cancellation intent comes through.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. Handling cancel here
		// lets it reach the operation running on the worker, which a queued intent could not.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// Only this line sets the flag, so it stays true for the rest of this service
				// instance.
				this.cancelled = true;
				
				// Signal the loader and the expander so that the cancel is propagated.
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// stopSelf leads to onDestroy, which cancels the expander and, unless a save is
				// running, the loader.
				stopSelf();
			}

		}
		// The CANCEL intent is still queued by super; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	// ----------------------------------------------------
	// NON Android-invoked methods are in this last section.
	// ----------------------------------------------------

	/**
	 * This loads the playlist from the specified file.
	 * @param filename The filename
	 * @param maxAgeMillisecs The maximum age of the file. If the file is older than 
	 * this, null is returned.
	 * @return Returns the playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		// Always true
		if (loader != null) {
			
			// The time is taken before load, so the time spent loading does not count toward the
			// file's age.
			try {
				// Get the current time prior to loading.
				final long startCheckMillisecs = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled or failed load leaves the status unchanged here and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// In milliseconds
					final long lastModifiedMillisecs = loader.timestamp;
					
					// Example: a start of 1,000,000 ms and a lastModified of 400,000 ms give an
					// age of 600,000 ms.
					final long ageInMillisecs = startCheckMillisecs - lastModifiedMillisecs;
					// A file is accepted when the limit is 0 or less, or when 0 <= age <= limit. A
					// negative age counts as stale. Example: with a limit of 86,400,000 and an age
					// of 90,000,000, the status is STALE and null is returned.
					if (!(maxAgeMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs))) {
		
						// read is called only after the age check passes.
						playlist = loader.getPlaylist(this);
						
						// Update status
						setStatus(PlaylistStatus.FRESH);

						// Notify the AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						// Update status
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				// Update status
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				
				// Update status
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}


	/**
	 * This saves the playlist to the given file.
	 * @param playlist The playlist to save.
	 * @param filename The filename to save as.  
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an ERROR
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces the loader field, so a CANCEL arriving now targets this save;
			// onDestroy spares it only while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				
				// Note that this is a SAVED status
				setStatus(PlaylistStatus.SAVED);
				
				// Notify listeners
				broadcastSaved(filename);
				// Returning here skips the error path below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached on invalid arguments or when saving failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Broadcast an error
		broadcastError(filename, null);
	}
	
	
	
	/**
	 * This broadcasts the expanded playlist.
	 * @param playlist The playlist.
	 */
	private void broadcastExpanded(Playlist playlist) {
		// The static field is replaced before sending, because only the ID travels in the intent
		// and receivers fetch the playlist with getCurrentPlaylist.
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Update the playlist
			Radio252414_PlaylistManager.playlist = playlist;
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * This notifies the caller that the playlist was successfully saved.
	 * @param filename
	 */
	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// EXTRA_SAVE_FILENAME has the same key string as EXTRA_FILENAME.
		intent.putExtra(EXTRA_SAVE_FILENAME, filename);
				
		broadcastManager.sendBroadcast(intent);
	}
	
	
	
	/**
	 * This broadcasts the loaded playlist.
	 * @param filename The filename from which the playlist was loaded.
	 * @param playlist The playlist.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		// As in broadcastExpanded, the field is stored before sending so receivers see this
		// playlist.
		if (playlist != null) {
			// Broadcast to interested clients
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Save it in a variable
			Radio252414_PlaylistManager.playlist = playlist;

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	
	/**
	 * This broadcasts an error.
	 * @param filename Optional filename.
	 * @param playlistId Optional playlist ID.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers set it before calling. The value is an enum
		// name, which PlaylistStatus.valueOf turns back into a constant.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * This saves the status of the playlist and commits it.
 	 */
	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev542436.app514676.Radio252414.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * This sets the status and commits to storage.
	 * @param aStatus The status.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		// Update status
		status = aStatus;
		// The field is updated before the write, so the in-memory and stored values agree after
		// this returns.
		saveStatus("STATUS", status);
	}
}
