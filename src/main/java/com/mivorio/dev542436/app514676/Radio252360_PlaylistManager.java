/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the status field and in private shared preferences, so the static isLoading, isExpanding and
 * isSavingOrExpanding queries can read progress from any component that has a context. A playlist
 * that loads or expands successfully becomes the static currentPlaylist, which later EXPAND and
 * SAVE requests work on, so a LOAD (or setCurrentPlaylist) has to come first. CANCEL is handled in
 * onStartCommand on the main thread, where it flags whichever loader or expander the worker is
 * running.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio252360_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; the error and not-loaded broadcasts
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the current playlist is shared by every instance of the service and is not lost
     * when the service is destroyed.
     */
    private static Playlist currentPlaylist;

    public Radio252360_PlaylistManager() {
        super("Radio252360_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so any stored playlist that
     * loads without error is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.action.LOAD", null,
                context, Radio252360_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns a playlist only when loading succeeds and passes the age test; otherwise it returns
     * null with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader was
     * cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        final Playlist loadedPlaylist;

        this.playlistLoader = new Playlist.PlaylistLoader();
        loadedPlaylist = null;

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured against the moment of
                // the request.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // Do nothing if cancelled
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    long ageMilliSecs = now - playlistLoader.timestamp;
                    // Example: maxAge 60000 and a timestamp 90000 ms before now gives age 90000 >
                    // 60000, so STALE; a timestamp later than now gives a negative age, also
                    // STALE; maxAge 0 or less skips the test.
                    if ((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
                        // Stale playlist, return null
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        Playlist playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, but currentPlaylist is
                        // replaced only by onHandleIntent, and only if the request was not
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored value must be the exact name of
     * a PlaylistStatus constant, because valueOf accepts nothing else.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev542436.app514676.Radio252360.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev542436.app514676.Radio252360.PlaylistManager" + ".";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio252360_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast; otherwise the status moves SAVING, then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onDestroy can see it; while the status is SAVING,
            // onDestroy leaves this loader alone.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step, so callers that check status and readers
     * of getStatus see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev542436.app514676.Radio252360.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so the new status can be read back as soon as
                // setStatus returns.
                ed.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers must call setStatus before this.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null) broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load or an expansion is cancelled when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                // Cancel playlist loader
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // Cancel playlist expander
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
                // This default applies only when the extra is missing; createLoadIntent always
                // sets 0.
                final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

                if ((filename != null) && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as CANCEL arrived is dropped and currentPlaylist stays
                    // unchanged.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        // Cancelled while loading, don't update the playlist and broadcast an error
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader stopped without throwing.
                        broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local so the whole expansion works on a single playlist even if
                // currentPlaylist is replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four array resource ids must be supplied; the default 0 does not name a
                    // resource that getStringArray can read.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String fileName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
                    // With no FILENAME extra, "".equals(null) is false, so the flag can still be
                    // true; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("".equals(fileName)) &&
                            intent.getBooleanExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    final Playlist expandedPlaylist;
                    // Cancellation is checked only once here, before expanding; the return skips
                    // every later step.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the id and title, then receives the rest of
                            // the metadata, so the expanded playlist keeps them.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.playlistExpander;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // If the expander was cancelled during expand, any result is thrown away and
                    // an error is broadcast with the playlist id.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs only after the expanded broadcast, so the final status ends
                        // as SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE always writes whatever currentPlaylist holds at this moment.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            } else if ("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.action.CANCEL".equals(action)) {
                // Ignore cancel actions here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while the worker may be busy in onHandleIntent,
        // so cancelling here reaches a load or expansion in progress instead of waiting in the
        // queue.
        if ((intent != null) && "com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                // Cancel playlist loader
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                // Cancel playlist expander
                playlistExpander.cancel();
            }

            // onDestroy, which follows stopSelf, checks the loader and expander again and cancels
            // anything still pending or running.
            stopSelf();
        }

        // The CANCEL intent still goes to super, which queues it; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
