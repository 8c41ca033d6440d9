/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action in onHandleIntent. Each step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so other components can poll it through the
 * static isLoading, isSaving and isExpanding helpers. Results leave as local broadcasts. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which ACTION_EXPAND and ACTION_SAVE
 * read, so those requests need a prior successful load or a setCurrentPlaylist call. Cancellation
 * arrives through onStartCommand on the main thread and reaches the worker through volatile
 * fields.
 */
package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev542436.app514676.Playlist.PlaylistExpander;
import com.mivorio.dev542436.app514676.Playlist.PlaylistLoader;
import com.mivorio.dev542436.app514676.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252408_PlaylistManager
        extends
        IntentService {

    public Radio252408_PlaylistManager() {
        super("Radio252408_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file. Its max age of 0 turns off the staleness check in
     * loadPlaylist, so a stored playlist of any age is accepted; an intent without this extra gets
     * the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio252408_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the loader was cancelled or failed, when the data
     * is stale, or when loading threw. On success the status becomes FRESH and AudioService is
     * told first. A cancelled or failed loader leaves the caller's LOADING status in place.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (null != playlistLoader) {
            try {
                // The time is taken before loading starts, so age is measured from the start of
                // the request rather than from when loading finished.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFile);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = (now - playlistLoader.timestamp);
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge, so the status is STALE and null is returned. A timestamp
                    // later than now gives a negative age, which is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus and returns UNKNOWN when nothing has been
     * stored yet. The stored text is a constant name written through name(), which valueOf turns
     * back into the enum.
     */
    static PlaylistStatus getStoredStatus(
            ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(STORED_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STORED_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only when the playlist is non-null and the file name is non-empty. On success it sets
     * SAVED, broadcasts the file name and returns before the error path. Any other input, or an
     * IOException from the loader, ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        if (null != playlist && null != playlistFile
                && !"".equals(playlistFile)) {
            setStatus(PlaylistStatus.SAVING);
            // This reuses the playlistLoader field for writing, which onDestroy checks before
            // cancelling it.
            playlistLoader = new PlaylistLoader(playlist);
            if (null == playlistLoader) {
                return;
            }
            try {
                playlistLoader.save(this, playlistFile);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFile);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile, null);
    }

    /**
     * Keeps the field and the stored copy in step. The field feeds the broadcast extras of this
     * instance, and the stored copy serves the static status queries.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STORED_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String playlistFile) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is in place before the caller
                // goes on to broadcast.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * An EXPANDING status also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * An EXPANDING status also counts as saving here.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status extra is taken from the current status field, so callers set the failure status
     * before calling this. A null file name or id is left out of the intent.
     */
    private void broadcastError(String playlistFile, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != playlistFile) {
            intent.putExtra(EXTRA_FILENAME, playlistFile);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is created here, before any intent is handled, because every broadcast
        // method sends through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless the status is SAVING, since savePlaylist
        // uses the same field to write. A busy expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && null != playlistLoader
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = LoaderState.CANCELLED;
        }
        if (null != playlistExpander
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work starts, so pollers see it at once.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the default is 24*60*60*1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);
                if (null != playlistFile && !"".equals(playlistFile)) {
                    Playlist playlist = loadPlaylist(playlistFile, maxAge);
                    // Cancellation is checked before the result. A playlist that finished loading
                    // just before a cancel is therefore reported as CANCELLED_LOADING and is not
                    // made current.
                    if (cancelled
                            || (null != playlistLoader && playlistLoader
                                    .isCancelled())
                            || (null != playlistExpander && playlistExpander
                                    .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see it.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                    playlistFile);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager
                                    .sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the miss: STALE, NOT_FOUND or ERROR_LOADING, or
                        // still LOADING when the loader reported failure.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty file name fails at once with ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the current playlist. Without one, it ends in ERROR_EXPANDING
                // and an error broadcast that carries neither a file name nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist origPlaylist = getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (null != origPlaylist) {
                    playlistId = origPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing. getStringArray
                    // throws Resources.NotFoundException for any id that names no string-array
                    // resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the boolean extra and a file name other than "". A
                    // null file name still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // The cancel flag is checked before any resource is read, so a cancel that
                    // arrived earlier skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (null != origPlaylist) {
                        Resources res = getResources();
                        if (null != res) {
                            playlistExpander = new PlaylistExpander(origPlaylist.id, origPlaylist.title);
                            if (null != playlistExpander) {
                                String[] aFiles = res.getStringArray(filesResId);
                                String[] aTitles = res.getStringArray(titlesResId);
                                String[] aDescriptions = res.getStringArray(descriptionsResId);
                                String[] aTrackTypes = res.getStringArray(trackTypesResId);
                                // The expander gets the original playlist's metadata, so the built
                                // playlist keeps the same id, title, description, image, author
                                // and link.
                                playlistExpander.description = origPlaylist.description;
                                playlistExpander.imageUrl = origPlaylist.imageUrl;
                                playlistExpander.author = origPlaylist.author;
                                playlistExpander.link = origPlaylist.link;
                                expandedPlaylist = playlistExpander.expand(aFiles, aTitles, aDescriptions, aTrackTypes).build();
                            }

                        }
                    }
                    // Expander cancellation is checked first, so a cancel during expansion
                    // outweighs a playlist that was still built.
                    if (null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        // On success the status becomes EXPANDED, AudioService is notified, the
                        // expanded playlist replaces the current one, and the broadcast goes out.
                        // Only then does the optional save run, which sets its own SAVING and
                        // SAVED or ERROR_SAVING status.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (null != expandedPlaylist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager
                                    .sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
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
                // Saves the current playlist under the file name extra. A null current playlist or
                // a missing name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Cancel is handled here because onStartCommand runs on the main thread as soon as the intent
     * arrives. onHandleIntent would see it only after all earlier queued requests finish. The
     * volatile flags let the worker notice the cancel, and cancelled stays set for the rest of
     * this service instance. stopSelf then leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != playlistLoader) {
                    playlistLoader.state = LoaderState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, still goes to the superclass, which queues it for
        // onHandleIntent; there CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returned by getActionPrefix. Every ACTION_ and BROADCAST_ name below starts with it; the
     * EXTRA_ keys do not.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.";
    private static final String ACTION_LOAD = "com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Names the preferences file, whose only key is STORED_STATUS.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev542436.app514676.Radio252408.PlaylistManager";
    private static final String STORED_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance within the process and is shared with the
     * static accessors.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy read and change them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
}
// End: com/mivorio/dev542436/app514676/Radio252408_PlaylistManager.java
