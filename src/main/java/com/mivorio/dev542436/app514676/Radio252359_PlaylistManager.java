/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each of the three requests first records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so static helpers such as
 * isLoading can read it from any ContextWrapper. A successful load or expansion replaces the
 * static current playlist. An expansion then uses that playlist as its template, and a save writes
 * it out. CANCEL intents are caught in onStartCommand on the main thread, where they mark the
 * running loader and expander cancelled while the worker is still busy.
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

public class Radio252359_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcastError and the not-loaded broadcast copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives a single request and service instance within the process;
     * LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set on the worker thread for each load, save or expansion, and cancelled from the main
     * thread by onStartCommand or onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent, and checked after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelled;

    public Radio252359_PlaylistManager() {
        super("Radio252359_PlaylistManager");
    }

    /**
     * Sends MAX_AGE_MILLISECS 0, which switches off the age check in loadPlaylistFile, so any
     * readable file counts as fresh.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.action.LOAD", null,
                context, Radio252359_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * commit writes synchronously on the worker thread, so the value is stored before any
     * broadcast that follows setStatus.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; being static, it works from any
     * ContextWrapper, such as an activity.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Updates the field and the stored copy together; callers must set the status before
     * broadcasting, because the broadcasts read it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Every action and broadcast name in this class begins with this string.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.";
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the file passes
     * the age check; otherwise it returns null, with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING when those cases apply.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long fileAge = (now - playlistLoader.timestamp);
                    // A maxAgeMillisecs of zero or less skips the check. With 86,400,000, a
                    // timestamp 1,000 ms in the future gives fileAge -1000 and is stale, as is a
                    // file 90,000,000 ms old; a file 60,000 ms old is fresh.
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) { // stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent sets the current
                        // playlist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Receivers tell the kind of failure apart by the STATUS extra; the filename and template id
     * are added only when they are not null.
     */
    private void broadcastError(String filename, String templatePlaylistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
        }
        if (templatePlaylistId != null) {
            intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", templatePlaylistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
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
        // A save in progress is left to finish, and only a loader is marked cancelled; a running
        // or pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.action.LOAD".equals(action)) {
                // An empty or missing filename fails at once; otherwise the file is loaded and
                // checked for cancellation before success or failure is reported.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
                // Defaults to 86,400,000 ms (24 hours) when the extra is absent; buildLoadIntent
                // always sends 0 instead.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    playlist = loadPlaylistFile(filename, maxAgeMillisecs);
                    // Any cancel, whether the flag from onStartCommand or a loader or expander
                    // marked cancelled, overrides the load result, even a playlist that did load.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The STATUS extra carries the reason, such as STALE or NOT_FOUND.
                        if (playlist == null) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
                            localBroadcastManager.sendBroadcast(notLoadedIntent);

                        } else if (playlist != null) {
                            Intent intentLoaded = new Intent();
                            intentLoaded.setAction(
                                    "com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers that call getCurrentPlaylist
                            // see the new playlist.
                            setCurrentPlaylist(playlist);
                            intentLoaded.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
                            intentLoaded.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(intentLoaded);
                        }
                    }
                }
                
            } else if ("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is the template, so an earlier LOAD or EXPAND must have set
                // it; with none, the request ends in ERROR_EXPANDING.
                Playlist template = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String templatePlaylistId = null;
                if (template != null) {
                    templatePlaylistId = template.id;
                    // The four IDs must name string-array resources; the arrays go to
                    // PlaylistExpander.expand in this order.
                    int filesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveAsFilename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
                    // The flag is read only when FILENAME is not empty; a missing extra still
                    // reads it, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(saveAsFilename) ? intent.getBooleanExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);

                    // a cancel reported here ends the request; the result checks below are skipped
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;

                    } else if (template != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(template.id, template.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel reported by the expander wins over any playlist it built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the template as the current playlist
                            // before the broadcast.
                            setCurrentPlaylist(expandedPlaylist);
                            intentExpanded.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(intentExpanded);
                        }
                        // Runs on this worker thread right after the EXPANDED broadcast; the
                        // status moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveAsFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                }

            } else if ("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.action.SAVE".equals(action)) {
                // Writes out whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String saveAsFilename = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
                Playlist playlistToSave = getCurrentPlaylist();
                savePlaylist(playlistToSave, saveAsFilename);
            }
        }
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING. Otherwise a PlaylistLoader
     * wrapping the playlist writes it, and a PLAYLIST_SAVED or ERROR broadcast follows.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field so onDestroy sees it; the SAVING status keeps onDestroy
            // from marking it cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {

            } else {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Announces a finished save with the filename it was written to.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
