/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is tracked as a PlaylistStatus.
 * setStatus keeps it both in a volatile field and in private SharedPreferences, so the static
 * isLoading, isExpanding and isSavingOrExpanding helpers can read it from any context. A loaded or
 * expanded playlist is held in a static field that outlives the service. EXPAND and SAVE work on
 * whatever that field holds, so a LOAD must succeed first. Cancel intents are handled in
 * onStartCommand on the main thread, which flags the running loader or expander.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving {@link Playlist}s.
 * Helper methods are available for other classes to create intents and query the status.
 */
public class Radio252343_PlaylistManager extends IntentService {
    /**
     * Used only when a LOAD intent lacks the max-age extra: 24*60*60*1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE = 24*60*60*1000; // 24 hours, in milliseconds
		
	private static final String ACTION_PREFIX = "com.mivorio.dev542436.app514676.Radio252343.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    // Extras use a prefix without the "Radio252343." part
    private static final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Drops the trailing dot from ACTION_PREFIX to name the SharedPreferences file that setStatus
     * writes and readStatus reads.
     */
    private static final String PREFS_KEY = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * These fields are written on the worker thread in onHandleIntent, and read or changed on the
     * main thread in onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never reset in this class. Later LOAD and EXPAND requests on the
     * same instance therefore end as cancelled, unless they fail their input checks first.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so every instance shares it and it remains after the service stops. LOAD and EXPAND
     * replace it, and SAVE writes it out.
     */
    private static Playlist loadedPlaylist;

    public Radio252343_PlaylistManager() {
        super("Radio252343_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     * If the service is already performing a task this action will be queued.
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio252343_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the freshness check in loadPlaylist, so the file is accepted
        // however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Load a playlist.
     * @param filename
     * @return the Playlist, or null if there was an error or the file could not be loaded, or if the
	 * file is older than maxAgeMillisecs. If null is returned, the reason can be found in the
	 * current status.
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Held in the field rather than a local, so a cancel arriving on the main thread can mark
        // this loader as cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves the status unchanged (LOADING when called from
                // onHandleIntent) and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms
					// before now, age exceeds the limit, so the status becomes STALE and null is
					// returned. A timestamp later than now gives a negative age, which is also
					// STALE unless the limit is 0 or less.
					long age = now-loader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before the caller sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
                }
            }
            catch (FileNotFoundException e) {
                // A missing file and other I/O errors get different statuses, which receivers see
                // through EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Works without a running service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * EXPANDING also counts as loading, so this is true during expansion too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(Playlist pl) {
        Radio252343_PlaylistManager.loadedPlaylist = pl;
    }

    /**
     * Every status change goes through here, so the field used in broadcasts and the persisted
     * copy read by the static helpers stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the worker
                // thread goes on.
                prefsEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while status is SAVING, so a save under way in savePlaylist
        // is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
            // The result is announced as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (with the status as
            // reason) or ERROR.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0, so only other senders fall back to the
                // 24-hour default.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				Playlist loadedPlaylist = null;
                if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns. A cancel that arrived
                    // mid-load therefore discards even a playlist that was read successfully, and
                    // the static playlist is not replaced.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null||!expander.isCancelled())) {
						if (loadedPlaylist != null) {
	                        if (loadedPlaylist != null) {
	                            final Intent broadcast = new Intent();
	                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
	                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio252343_PlaylistManager.loadedPlaylist = loadedPlaylist;
	                            broadcast.putExtra(EXTRA_FILENAME, filename);
	                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	                            broadcastManager.sendBroadcast(broadcast);
	                        }
						}
						else {
	                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
	                        // LOADING if the loader reported failure without throwing.
	                        final Intent broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
	                        broadcast.putExtra(EXTRA_FILENAME, filename);
	                        broadcastManager.sendBroadcast(broadcast);
						}
                    }
					else {
						// File was not loaded because we got a cancel command...
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A null or empty filename is rejected without attempting a load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // Works on the playlist left in the static field by an earlier LOAD or EXPAND;
                // with none, it fails at once.
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist != null ? playlist.id : null;
                // Each of the four extras must hold a string-array resource id, since
                // getStringArray is called with every one.
                final int filesIndex = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesIndex = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsIndex = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesIndex = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then reports ERROR_SAVING after
                // the EXPANDED broadcast.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist != null ? playlist.id : null);
                    return;
                }
                else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Held in the field so a cancel can stop it. id, title, description,
                        // author and imageUrl are copied from the source playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesIndex);
                            final String[] titles = res.getStringArray(titlesIndex);
                            final String[] descs = res.getStringArray(descriptionsIndex);
                            final String[] types = res.getStringArray(trackTypesIndex);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            result = expander.expand(files, titles, descs, types).build();
                        }
                    }
                }
                // Cancellation takes priority over a result that was already built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static one before the broadcast goes
                        // out, so a receiver calling getLoadedPlaylist gets it.
                        Radio252343_PlaylistManager.loadedPlaylist = result;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (save) {
                        savePlaylist(result, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever playlist the static field holds; savePlaylist reports
                // ERROR_SAVING if there is none.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigning the field makes this loader the one onDestroy and a cancel act on.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e) {
                    // After an I/O failure, control falls through to the ERROR_SAVING path below,
                    // as it does for null or empty inputs.
                    e.printStackTrace();
                }
            }
            else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as the intent arrives, ahead of queued work,
            // so it can reach a load or expansion already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Stop any loading or expanding still running on the worker thread
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
				stopSelf();
            }
        }
        // A cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which step failed and why. filename and
        // playlistId are added only when non-null.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
