/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every job step writes a PlaylistStatus both to
 * the status field and to private SharedPreferences, so other components can poll it through
 * readStatus and the isLoading, isExpanding and isSaving helpers. The resulting playlist is kept
 * in the static currentPlaylist, which is set just before the loaded or expanded broadcast so
 * receivers can fetch it with getCurrentPlaylist. Cancellation arrives on the main thread through
 * onStartCommand and reaches the worker through the volatile cancelled, loader and expander
 * fields.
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

public class Radio252427_PlaylistManager extends IntentService {
	/**
	 * Shared across service instances; the expand job reads it as its source and the save job
	 * writes it out.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	public Radio252427_PlaylistManager() {
		super("Radio252427_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so any file that reads successfully is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.action.LOAD", null,
				context, Radio252427_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored value is parsed with valueOf, so
	 * it must be the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(
				"com.mivorio.dev542436.app514676.Radio252427.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS"))
			result = PlaylistStatus.valueOf(pref
					.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * EXPANDING counts as loading here, and it also counts as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Keeps the in-memory status and the persisted copy in step; callers set the status before
	 * broadcasting, so the STATUS extra reflects the outcome.
	 */
	private void updateStatus(final PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void persistStatus(final String key, final PlaylistStatus value) {
		// Save the status in SharedPreferences.
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager",
				Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor prefEdit = pref.edit();
			if (prefEdit != null) {
				prefEdit.putString(key, value.name());
				// commit updates the shared instance before returning, so a readStatus call made
				// afterwards sees the new value.
				prefEdit.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These are volatile because they are written on the worker thread in onHandleIntent and read
	 * on the main thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent; nothing in this class resets it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while the status is SAVING, because during a save the loader
		// field holds the object that is writing the file.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// CANCEL is handled here rather than in onHandleIntent because IntentService runs queued
		// intents one by one on its worker thread, so a queued CANCEL would only be seen after the
		// running job ended.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// CANCEL is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
				// Default maximum age: one day.
				long maxAge = intent.getLongExtra(
						"com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A missing or empty file name fails at once, without touching storage.
				if (fileName == null || "".equals(fileName)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// The check comes after the load, so a CANCEL received during loading turns
					// even a successful read into CANCELLED_LOADING.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						// A null playlist means the file was missing, stale or unreadable; the
						// not-loaded broadcast carries whatever status loadPlaylist left behind.
						if (playlist != null)
							broadcastPlaylistLoaded(fileName, playlist);
						else
							broadcastPlaylistNotLoaded(fileName);
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if ("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				final Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist != null) {
					final String playlistId = originalPlaylist.id;
					// Each id extra must name a string array resource; the arrays supply the
					// sources, titles, descriptions and track types passed to expand.
					final int filesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
					// A null file name passes this test and reaches savePlaylist, which reports
					// ERROR_SAVING for it; only an empty name prevents the save attempt.
					final boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					// A cancel that has already arrived skips the expansion entirely.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								String[] sources = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = originalPlaylist.description;
								expander.author = originalPlaylist.author;
								playlist = expander.expand(sources, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand takes precedence over any playlist it returned.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// AudioService and broadcast listeners learn of the expanded playlist
						// before the optional save runs, so they are told even if the save then
						// fails.
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding)
							savePlaylist(playlist, fileName);
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String fileName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
				// A null current playlist or a bad file name ends as ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, fileName);
			} else if ("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.action.CANCEL".equals(action)) {
				// See onStartCommand.
			}
		}
	}
	
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so time spent reading the file is not counted
				// in the measured age.
				final long nowMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long modifiedMillis = loader.timestamp;
					final long ageMillis = nowMillis - modifiedMillis;
					// A future timestamp (negative age) also counts as stale. Example: with maxAge
					// 86400000 and a file written two days ago, ageMillis is 172800000, so the
					// status becomes STALE and null is returned. A maxAge of 0 skips this check.
					if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			// The loader field is reused to hold the saver, which is why onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException ex) {
					ex.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	private void broadcastPlaylistLoaded(final String fileName,
			final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is set before sending, so receivers that call getCurrentPlaylist
			// get the new one.
			setCurrentPlaylist(playlist);
			intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
			intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the current status name, so callers must call updateStatus first; the file name and
	 * playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * This prefixes actions and broadcasts only. Extra keys use
	 * "com.mivorio.dev542436.app514676.PlaylistManager." without Radio252427.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.";
	}
}
