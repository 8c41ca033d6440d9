/*
 * Runs playlist work on the IntentService worker thread. The action of an incoming intent selects
 * one of three jobs: load a playlist file, expand the shared playlist from four string-array
 * resources, or save it. The outcome of each load, expand and save is reported as a local
 * broadcast. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static isLoading, isExpanding and isSavingOrExpanding checks can read
 * progress from any component. The static sharedPlaylist holds the latest loaded or expanded
 * playlist, is replaced just before the matching broadcast, and is what ACTION_SAVE writes out.
 * Cancellation arrives through onStartCommand on the main thread and flags the current loader and
 * expander.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252415_PlaylistManager extends IntentService {

    /**
     * Broadcast actions are built from PREFIX and extra keys from EXTRA_PREFIX; the two strings
     * differ, so a receiver must use the matching one for each.
     */
    private static final String PREFIX = "com.mivorio.dev542436.app514676.Radio252415.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev542436.app514676.PlaylistManager.";

    /**
     * Preferences file whose only key is KEY_STATUS, holding the name of the last enum constant
     * set.
     */
    private static final String PREFS_NAME = "com.mivorio.dev542436.app514676.Radio252415.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev542436.app514676.Radio252415.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev542436.app514676.Radio252415.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev542436.app514676.Radio252415.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev542436.app514676.Radio252415.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Maximum accepted playlist age in milliseconds. createLoadIntent sends 0, which loadPlaylist
     * treats as never expiring, and a missing extra falls back to one day in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Resource ids of the four parallel string arrays handed to PlaylistExpander.expand; the save
     * flag asks for the expanded playlist to be written to EXTRA_FILENAME afterwards.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Written by the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; each holds the most recent loader or expander, which is the one a cancel
     * reaches.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Status of this instance, mirrored into preferences by setStatus; every broadcast that
     * carries EXTRA_STATUS reads it from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL in onStartCommand; the load branch checks it after loading, the
     * expand branch before starting.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with other components through
     * setSharedPlaylist and getSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    public Radio252415_PlaylistManager() {
        super("Radio252415_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio252415_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE, 0L);
        return i;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Reads the persisted status rather than a service field, so it answers whether or not the
     * service is running; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The field is updated first, then the preferences, so broadcasts sent right after use the new
     * status.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(KEY_STATUS, value);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * True for EXPANDING as well as LOADING; SAVING does not count.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expansion is in progress; plain LOADING is excluded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is underway, so a started save is
        // left alone; the expander is cancelled whenever it is running or pending, even during a
        // save.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent the limit is 1000*60*60*24 = 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000L*60L*60L*24L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancellation flag, even one set after the file was read, keeps the
                    // playlist from being broadcast or shared and reports CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Tell someone the playlist wasn't loaded
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status is whatever loadPlaylist left, such as NOT_FOUND, STALE,
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        // Also publishes the playlist as sharedPlaylist.
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist filePlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist already shared; without one it reports
                // ERROR_EXPANDING with neither filename nor id.
                final Playlist oldPlaylist = sharedPlaylist;
                if (oldPlaylist != null) {
                    final String id = oldPlaylist.id;
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag and a filename other than the empty string; a missing
                    // filename passes this test and then ends in ERROR_SAVING inside savePlaylist.
                    final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel already received stops the expansion before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so a cancel
                            // can reach it meanwhile; it takes the old playlist's id, title,
                            // artist, image URL, album and genre.
                            expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.artist = oldPlaylist.artist;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.album = oldPlaylist.album;
                                expander.genre = oldPlaylist.genre;
                                // The four arrays are passed in parallel order; their lengths are
                                // not compared here.
                                filePlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Make sure cancellation didn't occur
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (filePlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before broadcastPlaylistExpanded
                        // replaces the shared one.
                        AudioService.onPlaylistExpanded(filePlaylist);
                        broadcastPlaylistExpanded(filePlaylist);
                        // Saving runs after the expanded broadcast, so listeners hear of the
                        // expansion before the file is written; status then moves through SAVING
                        // to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(filePlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Status is set to SAVING here and again inside savePlaylist; a null
                // sharedPlaylist or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Serves both ACTION_SAVE and the save-after-expanding path: bad input or an IOException from
     * PlaylistLoader.save gives ERROR_SAVING and an error broadcast, success gives SAVED and a
     * saved broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader stays in the field during the save; onDestroy skips cancelling it while
        // status is SAVING.
        loader = new PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even if other intents are waiting
                // in the queue.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the file is
     * young enough; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long willExpireIfOlderThan) {
        loader = new PlaylistLoader();
        if (loader == null) return null;
        Playlist fetchedPlaylist = null;
        try {
            // now is taken before load, so time spent reading the file does not add to the age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long age = now - loader.timestamp;
                // Example with the one-day limit of 86,400,000: a timestamp 3,600,000 ms before
                // now gives that age and counts as FRESH, while a timestamp after now gives a
                // negative age and counts as STALE; a limit of 0 or less accepts any age.
                if (willExpireIfOlderThan <= 0 || (age >= 0 && age <= willExpireIfOlderThan)) {
                    fetchedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation.
                    AudioService.onPlaylistLoaded(fetchedPlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is kept apart from other I/O errors as NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return fetchedPlaylist;
    }

    /**
     * Carries the current status name so receivers can tell which step failed or was cancelled;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, so a receiver calling getSharedPlaylist sees the new
            // playlist.
            sharedPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the shared playlist is swapped before the broadcast; only the id
            // travels in the intent.
            sharedPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Sent only after loader.save returned without an IOException.
     */
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
