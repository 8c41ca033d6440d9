/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The static currentPlaylist carries the result
 * from one request to the next: a successful load sets it, expand reads it and replaces it with
 * the expanded playlist, and save writes whatever it holds, so EXPAND and SAVE rely on an earlier
 * LOAD. Every status change goes through setStatus, which updates the field and commits the enum
 * name to private SharedPreferences, so other components can poll it through readStatus and the
 * is... helpers. CANCEL is handled in onStartCommand, off the worker thread, by flagging the
 * loader and expander that the worker checks.
 */
package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252376_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any single service instance in the process; getCurrentPlaylist and
	 * setCurrentPlaylist let other classes read or replace it between requests.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread; broadcastError and the NOT_LOADED broadcast copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only in onStartCommand on CANCEL; the worker reads it after a load and before an expand.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by each load and each save and kept in a field so onStartCommand and onDestroy can
	 * mark the running loader CANCELLED from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Name of the private preferences file where setStatus persists the status under PREF_STATUS.
	 */
	private static final String WRITABLE_PREFS =
			"com.mivorio.dev542436.app514676.Radio252376.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Each action is the shared prefix plus a suffix, e.g. getActionPrefix() + "action.LOAD"; the
	 * static method runs during class initialisation, before these fields are needed.
	 */
	static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	
	static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_STATUS =
			"com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";
	
	/**
	 * onHandleIntent uses one day when this extra is absent; a value of 0 or less turns the
	 * staleness check off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * These four ids name the string arrays handed to the expander; onHandleIntent reads each with
	 * a default of 0.
	 */
	static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
	
	static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Ignored when EXTRA_FILENAME is the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Radio252376_PlaylistManager()
	{
		super("Radio252376_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent for this service; the max age of 0 makes loadPlaylist skip the
	 * staleness check and accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(
			Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio252376_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist or null, setting STALE, FRESH, NOT_FOUND or ERROR_LOADING on the
	 * way; on a cancelled or failed loader it returns null and leaves the status untouched for
	 * onHandleIntent to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		this.playlistLoader = new Playlist.PlaylistLoader();
		
		if (this.playlistLoader == null)
		{
			return null;
		}
		
		try
		{
			// Taken before the file is read, so the time spent loading does not count toward the
			// playlist's age.
			long timeNow = System.currentTimeMillis();
			this.playlistLoader.load(this, filename);
			if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
			{
				//Cancelled or failed
				return null;
			}
			
			long ageMillisecs = timeNow - this.playlistLoader.timestamp;
			
			// Example: max age 86,400,000 ms and a timestamp 90,000,000 ms before timeNow gives an
			// age above the limit, so the result is STALE and null; a negative age, from a
			// timestamp later than timeNow, is treated as stale too.
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 ||
					ageMillisecs > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			// The playlist is built only after the age check passes, so a stale file never reaches
			// AudioService.
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			//Store a copy inside the service
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Builds the dotted prefix for every action string; any receiver filtering for these
	 * broadcasts must use the same prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev542436.app514676.Radio252376.PlaylistManager" + ".";
	}
	
	static Playlist getCurrentPlaylist()
	{
		return Radio252376_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio252376_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; otherwise wraps the playlist in a new loader, saves it and ends in SAVED with a
	 * saved broadcast, or ERROR_SAVING with an error broadcast on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		//Remember this is all run inside an intent service which
		//happens on a background thread, so it's ok to write out
		//the file inside this method
		this.playlistLoader = new Playlist.PlaylistLoader(
				playlist);
		
		if (this.playlistLoader == null)
		{
			return;
		}
		
		try
		{
			this.playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set before the write, and commit writes synchronously, so readStatus sees the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		writeStatus(PREF_STATUS,newStatus);
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null. LocalBroadcastManager delivers only to receivers
	 * in this process.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(
				ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(
				ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				WRITABLE_PREFS,
				MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
		{
			String name = preferences.getString(PREF_STATUS,
					result.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}
	
	/**
	 * Writes the enum name under the given key; every caller in this class passes PREF_STATUS.
	 */
	private void writeStatus(String pref,
							 PlaylistStatus newStatus)
	{
		SharedPreferences preferences = getSharedPreferences(
				WRITABLE_PREFS,
				MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(pref, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * These helpers check the persisted status rather than the field, so they work from any
	 * component holding a ContextWrapper, with no reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be created here because every broadcast in onHandleIntent uses it, and
		// IntentService calls onCreate before delivering intents.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is not marked cancelled, so a save under way in
		// savePlaylist is left to finish; the expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING)
		{
			//Stop loading immediately
			if (this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending()))
			{
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		{
			//Stop expanding
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one queued intent at a time in arrival order, so
	 * load, expand and save never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			// Set before the filename is checked, so each early return replaces it with an error
			// or cancel status.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(
					EXTRA_FILENAME);
			
			long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			
			if (filename == null || "".equals(filename))
			{
				//Treat as an error
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename,
					maxAgeMillisecs);
			
			// Any of the three cancel signals ends in CANCELLED_LOADING and an error broadcast,
			// even when a playlist was read.
			if (cancelled ||
					(this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled()))
			{
				//Cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null)
			{
				// Only a successful load replaces the shared playlist; the broadcast carries both
				// the filename and the playlist id.
				currentPlaylist = playlist;
				Intent broadcast = new Intent();
				broadcast.setAction(
						ACTION_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				this.broadcastManager.sendBroadcast(broadcast);
			}
			else
			{
				Intent broadcast = new Intent();
				broadcast.setAction(
						ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers whether the load was STALE, NOT_FOUND or
				// ERROR_LOADING, or was left at LOADING by a failed loader.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// Read once into a local so the whole expand works on a single playlist even if
			// setCurrentPlaylist is called meanwhile.
			Playlist unexpanded = currentPlaylist;
			Playlist expanded = null;
			
			if (unexpanded == null)
			{
				//Treat as an error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String unexpandedId = unexpanded.id;
			// A missing id extra becomes 0, which getStringArray cannot resolve, so all four must
			// be supplied for the expand to succeed.
			int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so with the flag set savePlaylist later reports
			// ERROR_SAVING; only the empty string disables saving.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Resources res;
			
			// Checked before any resources are read, so a CANCEL that arrived earlier skips the
			// expand entirely.
			if (cancelled)
			{
				//Cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpanded.id);
				return;
			}
			else if (unexpanded != null &&
					(res = getResources()) != null &&
					(this.expander = new Playlist.PlaylistExpander(
							unexpanded.id, unexpanded.title)) != null)
			{
				String[] files = res.getStringArray(filesRes);
				String[] titles = res.getStringArray(titlesRes);
				String[] descriptions = res.getStringArray(descriptionsRes);
				String[] types = res.getStringArray(typesRes);
				
				Playlist.PlaylistExpander expander = this.expander;
				expander.description = unexpanded.description;
				expander.copyright = unexpanded.copyright;
				expander.author = unexpanded.author;
				expander.imageUrl = unexpanded.imageUrl;
				
				// expand takes the four resource arrays, and build turns the expander, with the
				// metadata copied above, into the new playlist.
				expanded = expander
						.expand(files, titles, descriptions, types)
						.build();
			}
			
			// Checked after expand returns, so a cancel during expansion discards the result; the
			// id captured earlier identifies the playlist in the error broadcast.
			if (this.expander != null &&
					this.expander.isCancelled())
			{
				//Cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedId);
				return;
			}
			
			if (expanded != null)
			{
				// EXPANDED is set before the optional save, which then moves the status on to
				// SAVING and finally SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				
				//Store a copy of the expanded playlist inside the service
				AudioService.onPlaylistExpanded(expanded);
				
				if (expanded != null)
				{
					// Later SAVE requests write the expanded playlist, the one AudioService now
					// holds.
					currentPlaylist = expanded;
					Intent broadcast = new Intent();
					broadcast.setAction(
							ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					this.broadcastManager.sendBroadcast(broadcast);
				}
				
				if (saveAfterExpanding)
				{
					// Saves to the filename given in this EXPAND intent, not one from an earlier
					// load.
					savePlaylist(expanded, filename);
				}
			}
			else
			{
				//Treat as an error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unexpandedId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// With no current playlist, savePlaylist turns this into ERROR_SAVING and an error
			// broadcast.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			//Cancelled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread as soon as an intent arrives, before it is queued, so CANCEL can
	 * flag work already running on the worker thread; the intent is still passed to super
	 * afterwards and queued like any other.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				//Interrupt any loading or expanding tasks
				this.cancelled = true;
				
				//Stop loading immediately
				if (this.playlistLoader != null)
				{
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					//Stop expanding
					this.expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
