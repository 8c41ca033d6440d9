/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one request
 * intent at a time, and reports each outcome through local broadcasts. Callers build intents with
 * an action and extras, and onHandleIntent dispatches on that action. Each status change goes both
 * into the volatile status field and into shared preferences, so the static helpers can query
 * progress from other components. The static currentPlaylist is shared state: a successful load or
 * expand replaces it when broadcasting, while expand and save read from it. Cancel requests are
 * handled in onStartCommand on the main thread, which flags the running loader or expander.
 */
package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev542436.app514676.Playlist.PlaylistExpander;
import com.mivorio.dev542436.app514676.Playlist.PlaylistLoader;
import com.mivorio.dev542436.app514676.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Radio252386_PlaylistManager extends IntentService {
	
	private static final String PREFS_NAME = "com.mivorio.dev542436.app514676.Radio252386.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Written by the worker thread through setStatus and read in onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and polled by the worker thread between steps.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Replaced by every load and every save, so cancel and onDestroy act only on the most recent
	 * loader.
	 */
	private volatile PlaylistLoader fetcher;
	private volatile PlaylistExpander expander;
	
	/**
	 * Static so it outlives this service instance, which IntentService stops once its queue is
	 * empty.
	 */
	static private Playlist currentPlaylist;
	
	public Radio252386_PlaylistManager() {
		super("Radio252386_PlaylistManager");
	}

	/**
	 * Parses back the name() string that saveStatus stored, and returns UNKNOWN when nothing has
	 * been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREFS_STATUS)) {
			readStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}
	
	/**
	 * These helpers read the persisted status rather than the instance field, so they answer even
	 * when no service instance is alive.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);	
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static public String getPrefix() {
		return "com.mivorio.dev542436.app514676.Radio252386.PlaylistManager.";
	}
	
	static public final String BROADCAST_PREFIX = "com.mivorio.dev542436.app514676.Radio252386.PlaylistManager.broadcast.";
	static public final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static public final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static public final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static public final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	static public final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.extra.";

	
	static private final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static private final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static private final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; 
	
	static private final String ACTION_PREFIX = "com.mivorio.dev542436.app514676.Radio252386.PlaylistManager.action.";
	static private final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static private final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static private final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static private final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancel is handled here because onStartCommand runs on the main thread at once, while
	 * onHandleIntent would only see the cancel intent after the current request finishes. The
	 * intent is still passed to super, so it is queued and later reaches onHandleIntent, which
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				PlaylistLoader fetcher = this.fetcher;
				if (null != fetcher) {
					fetcher.state = LoaderState.CANCELLED;
				}
				PlaylistExpander expander = this.expander;
				if (null != expander) {
					expander.cancel();
				}
                stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING, so destroying the service does not
		// interrupt a save in progress.
		PlaylistLoader fetcher = this.fetcher;
		if (status != PlaylistStatus.SAVING && null != fetcher
				&& (fetcher.isPending() || fetcher.isRunning())) {
			fetcher.state = LoaderState.CANCELLED;
		}
		PlaylistExpander expander = this.expander;
		if (null != expander
				&& (expander.isPending()|| expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected
	void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// accepts a playlist of any age.
				final long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								TimeUnit.DAYS.toMillis(1));
				Playlist playlist = null;
				// A null or empty file name fails at once with ERROR_LOADING, and broadcastError
				// then omits the missing name.
				if (null != fileName && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMsecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// Cancellation is checked only after loading returns, so a cancelled load is
				// reported as CANCELLED_LOADING even if a playlist was read.
				boolean playlistLoadOperationCancelled = (this.cancelled
						|| (null != this.fetcher && this.fetcher.isCancelled())
						|| (null != this.expander && this.expander.isCancelled()));
				if (playlistLoadOperationCancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (null != playlist) {
					broadcastPlaylistLoaded(fileName, playlist);
				} else {
					// The not-loaded broadcast carries the current status, for example STALE or
					// NOT_FOUND, so receivers can tell why nothing was loaded.
					broadcastPlaylistNotLoaded(fileName);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on the static playlist, so a load or setCurrentPlaylist must
				// have supplied one first; otherwise the result is ERROR_EXPANDING with no file
				// name or id.
				final Playlist originalPlaylist = Radio252386_PlaylistManager.currentPlaylist;
				final String playlistId = (null!=originalPlaylist ? originalPlaylist.id: null);
				if (null != originalPlaylist) 
				{
					Resources res = getResources();
					// The caller must supply all four string-array resource ids, since the
					// fallback of 0 is passed straight to getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (null != originalPlaylist) {
						if (null != res) {
							
							this.expander = new PlaylistExpander(
									originalPlaylist.id,
									originalPlaylist.title);
							if (null != expander) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander is constructed with only id and title, so artist,
								// image and album are copied over from the original.
								expander.artist = originalPlaylist.artist;
								expander.imageUrl = originalPlaylist.imageUrl;
								expander.album = originalPlaylist.album;
								final PlaylistExpander playlistExpander = expander.expand(files, titles, descriptions, trackTypes);
								playlist = playlistExpander.build();
							}
						}
					}
					// The cancel check comes first so that a cancelled expansion is reported as
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (null != this.expander && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist. The broadcast that
						// follows replaces currentPlaylist with it.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						// Saving runs in the same worker pass, so the status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = Radio252386_PlaylistManager.currentPlaylist;
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
            
            
		}
	}
	
	/**
	 * Reads the file through a new PlaylistLoader and accepts the playlist only when it is young
	 * enough, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING on the way. Returns null in every
	 * other case.
	 */
	private Playlist loadPlaylist(final String fileName,
			final long maxAgeMsecs) {
		Playlist playlist = null;
		fetcher = new PlaylistLoader();
		if (null != fetcher) {
			try {
				long fileDateTimeStamp = 0;
				long currentDateTimeStamp = System.currentTimeMillis();
				fetcher.load(this, fileName);
				if (!fetcher.isCancelled() && !fetcher.hasFailed()) {
					fileDateTimeStamp = fetcher.timestamp;
					// Example: with a max age of 86,400,000 ms (one day), a file stamped two hours
					// ago gives diff 7,200,000 and is FRESH, while one stamped 25 hours ago is
					// STALE. A timestamp in the future gives a negative diff and is STALE unless
					// the max age is zero or less.
					long diff = currentDateTimeStamp - fileDateTimeStamp;
					// a max age of zero or less accepts a playlist of any age
					if (maxAgeMsecs <= 0 || (diff >= 0 && diff <= maxAgeMsecs)) {
						playlist = fetcher.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saving requires a non-null playlist and a non-empty file name. The new loader replaces
	 * fetcher, and the SAVING status keeps onDestroy from cancelling it. Any failure ends in
	 * ERROR_SAVING and an error broadcast carrying the file name.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		boolean saved = false;
		String savedFileName = fileName;
		if (null != playlist && null != savedFileName && !"".equals(savedFileName)) {
			setStatus(PlaylistStatus.SAVING);
			fetcher = new PlaylistLoader(playlist);
			if (null != fetcher) {
				try {
					fetcher.save(this,  savedFileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (saved) {
			broadcastSaved(savedFileName);		
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savedFileName,  null);
		}
	}
	
	/**
	 * currentPlaylist is replaced before sending, so receivers calling getCurrentPlaylist already
	 * get the new playlist.
	 */
	private void broadcastPlaylistLoaded(final String fileName,
			final Playlist playlist) {
		if (null != playlist) {
			Intent intent=new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Radio252386_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(final String fileName) {
		Intent intent=new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (null != playlist) {
			Intent intent=new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Radio252386_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastSaved(final String fileName) {
		Intent intent=new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status extra tells receivers which operation failed or was cancelled; a null file name
	 * or id is left out of the intent.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent=new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (null != fileName) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The field and the preference are updated together so that in-process checks and the static
	 * readers agree.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}
	
	private void saveStatus(final String name, final PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(name, status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio252386_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Lets other components seed the playlist that expand and save requests operate on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Radio252386_PlaylistManager.currentPlaylist = playlist;
	}
}
