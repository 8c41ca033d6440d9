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
 * Background service that loads, expands and saves playlists and reports
 * the results through local broadcasts.
 */
public class Radio252350_PlaylistManager extends IntentService {
	
	// Extras use a prefix without the radio id
	private static final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.";
	
	/**
	 * Assigned in onCreate; every broadcast goes through it, so nothing may broadcast before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Single playlist object shared between this manager and its clients
	private static Playlist sharedPlaylist = null;
	
	// Loader of the current load or save, kept so it can be cancelled
	private volatile Playlist.PlaylistLoader loader = null;
	
	// Used to cancel expansion
	private volatile Playlist.PlaylistExpander expander = null;
	
	// Last status, also persisted in the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Set when a cancel request arrives
	private volatile boolean cancelled = false;
	
	/**
	 * The name is given to the IntentService worker thread, which handles queued intents one at a
	 * time.
	 */
	public Radio252350_PlaylistManager() {
		super("Radio252350_PlaylistManager");		
	}

	// Build intent for loading a playlist file
	static Intent createLoadIntent(Context context, String filename) {
		// Properly tell manager which playlist (flat file) to load
		Intent intent = new Intent(getPackagePrefix() + "action.LOAD", null, context, Radio252350_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

		// Maximum age of the playlist; 0 disables the age check
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable or stale, or when the loader reports
	 * finished or stopped after loadFrom; in that last case the status is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		
		// Initialize loader, so loading can be cancelled in Service Shutdown
		loader = new Playlist.PlaylistLoader();

		// Try to load and parse playlist
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				// Load flat file into local members of PlaylistLoader object
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check file age if requested
					long lastModTimeDiff = now - loader.timestamp;
					// Example: max age 86,400,000 ms with a file modified 25 hours ago gives
					// 90,000,000 ms, so STALE. A modification time in the future also gives STALE,
					// and a max age of 0 skips the check.
					if (maxAgeMillis > 0 && (lastModTimeDiff < 0 || lastModTimeDiff > maxAgeMillis)) {
						// Playlist too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist fresh: parse it and hand it to the AudioService
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException e) {
				// File could not be found in Storage
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Playlist could not be read
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	// Returns the last status stored in the shared preferences
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Reads the persisted value, so callers can query the status without the service instance.
		// The stored string must be a PlaylistStatus name, because valueOf throws on any other
		// value.
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		// This preference file name must match the one in saveStatus.
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252350.PlaylistManager",	Context.MODE_PRIVATE);
		
		if (settings != null && settings.contains("STATUS")) 
			state = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return state;
	}
	
	/**
	 * Prefix for actions and broadcasts. Unlike EXTRA_PREFIX, it contains the radio id.
	 */
	public static String getPackagePrefix() {
		return "com.mivorio.dev542436.app514676.Radio252350.PlaylistManager.";
	}

	// Set shared playlist
	static void setSharedPlaylist(Playlist pl) {
		sharedPlaylist = pl;
	}
	
	/**
	 * Null or empty input gives ERROR_SAVING and an error broadcast. Success gives SAVED and a
	 * PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null 
			|| filename == null || "".equals(filename)) 
		{	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The save's loader replaces the field. onDestroy leaves it running while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename); 
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}	
	}

	/**
	 * Keeps the field and the preferences in step. broadcastError and onDestroy read the field.
	 */
	private void setStatus(PlaylistStatus state) {
		status = state;
		saveStatus("STATUS", state);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String setting, PlaylistStatus state) {
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev542436.app514676.Radio252350.PlaylistManager", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = (settings != null) ? settings.edit() : null; 
		if (editor != null) {
			editor.putString(setting, state.name());
			// commit writes synchronously, so getStatus elsewhere sees the new value as soon as
			// this returns.
			editor.commit();
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getPackagePrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers set the status before calling this.
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// Get shared playlist
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// Create Broadcast manager
	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }    
	
	// Handles the load, expand and save actions
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		if ((getPackagePrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			// get properties from intent
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// The default is 1000*60*60*24 = 86,400,000 ms (one day), computed in int and widened
			// to long.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load and parse playlist
			final Playlist pl = loadPlaylist(filename, maxAgeMillis);

			// Cancellation wins over any result.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				// Cancelled from outside
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (pl == null) {
				// The STATUS extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or an
				// unchanged earlier status.
				final Intent pli = new Intent();
				pli.setAction(getPackagePrefix()	+ "broadcast.PLAYLIST_NOT_LOADED");
				pli.addCategory(Intent.CATEGORY_DEFAULT);
				pli.putExtra(EXTRA_PREFIX + "extra.STATUS",	status.name());
				pli.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
				broadcastManager.sendBroadcast(pli);
			} else if (pl != null) {
				final Intent i = new Intent();
				i.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Cache playlist in shared object
				sharedPlaylist = pl;
				i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
				i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", pl.id);
				broadcastManager.sendBroadcast(i);
			}
		} else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion starts from the playlist set by a prior load or by setSharedPlaylist.
			Playlist pl = sharedPlaylist;
			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Playlist the expansion starts from
			final Playlist source = pl;
			String playlistId = pl.id;
			Resources res = null;
			
			// Each id defaults to 0, and getStringArray needs a valid string-array resource for
			// all four.
			final int filesId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
			final int titlesId = intent.getIntExtra(
					EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
			final int descsId = intent.getIntExtra(
					EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesId = intent.getIntExtra(
					EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra(
					EXTRA_PREFIX + "extra.FILENAME");
			// An empty filename disables saving. A null one does not, and savePlaylist then
			// reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)	
					&& intent.getBooleanExtra(
							EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
							false);

			// Check for cancellation before expanding
			if (cancelled) {
				pl = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if ((res = this.getResources()) != null) {
				expander = new Playlist.PlaylistExpander(pl.id,
						pl.title);
				
				if (expander != null) {
					String[] files = res.getStringArray(filesId), titles = res.getStringArray(titlesId),
							descriptions = res.getStringArray(descsId), trackTypes = res.getStringArray(trackTypesId);
					
					
					pl = expander.expand(files, titles, descriptions, trackTypes).build();
				} else {
					pl = null;
				}
			} else {
				pl = null;
			}

			// Expansion may have been cancelled meanwhile
			if (expander != null && expander.isCancelled()) {
				pl = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (pl != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// Notify the service about the expansion
				AudioService.onPlaylistExpanded(pl);

				// Inform registered Listeners that playlist was expanded
				if (pl != null) {
					final Intent pli = new Intent();
					pli.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
					pli.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers calling getSharedPlaylist get
					// the expanded playlist.
					sharedPlaylist = pl;
					pli.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", pl.id);
					broadcastManager.sendBroadcast(pli);
				}

				// Runs after the EXPANDED broadcast. The status then moves to SAVING, then SAVED
				// or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(pl, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if ((getPackagePrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
			
		} else if ((getPackagePrefix() + "action.CANCEL").equals(action)) { }
	}

	// Handles cancel requests immediately instead of queueing them
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before queueing, so a cancel reaches work already running
		// on the worker thread. That is why the shared fields are volatile.
		if (intent != null 
			&& (getPackagePrefix() + "action.CANCEL").equals(intent.getAction())) 
		{
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A save is never cancelled here, and a running or pending expansion always is.
	 */
	@Override
	public void onDestroy() {
		// Cancel a running or pending load, but do not interrupt a save
		if (status != PlaylistStatus.SAVING && loader != null 
			&& (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
}
