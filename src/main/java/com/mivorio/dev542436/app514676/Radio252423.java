/*
 * Runs a radio playlist screen. It shows the list in a RecyclerView with play, pause and stop
 * buttons, and drives playback through a bound AudioService whose local broadcasts update the
 * title, elapsed time, blinking pause indicator and button states. The list either comes straight
 * from resource arrays or is loaded, expanded and saved by Radio252423_PlaylistManager, which
 * reports back by broadcasts; a newly delivered list is merged with the service's copy through
 * syncWithService. onStart binds the service and registers the receivers, and onStop saves,
 * cancels background work, unbinds and unregisters, so the two are paired. Context menu actions
 * set ringtones after permission prompts, share a track description, fetch track info for a dialog
 * through background tasks, and drive downloads in AudioCacheService.
 */
package com.mivorio.dev542436.app514676;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons and, through refreshPlaylistView, which
 * passes this three times to PlaylistAdapter, for row clicks and row context menus. Most state
 * below is kept in fields so that service callbacks, broadcast receivers and dialog callbacks,
 * which arrive at different times, can reach the same playlist and views.
 */
public class Radio252423 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * A value of -1 means the accent color has not been resolved yet; onCreate fills it from
     * AppInfo.getAccentColor only in that case. It is also passed to AppInfo.getAppName when a
     * share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Primary color delivered by onToolbarSwatchReady and painted onto the music controls panel;
     * it is only set when that callback gets a color other than -1.
     */
    private int swatchColor;

    /**
     * Shared by every instance of this activity, since it is static; isParentReachable asks it
     * whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Last text given to setTitleText. It is saved in the instance state and restored in onCreate,
     * and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected from the binder. It is not cleared when the connection drops or in
     * onStop, only in onDestroy, so most callers test both it and serviceBound or
     * isPlayingThisPlaylist before use.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; playTrack
     * binds again when it is false.
     */
    private boolean serviceBound;
    /**
     * Non-null exactly while registered with broadcastManager: onStart creates and registers it
     * when null, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Cache service reference set by cacheConnection. When it is null, the download and delete
     * context actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private TrackInfoLoader cacheLoader;
    /**
     * Running cache reconciliation task, if any; onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheSyncTask syncTask;
    /**
     * Follows the same register in onStart, unregister and null in onStop cycle as audioReceiver.
     */
    private PlaylistManagerReceiver playlistReceiver = null;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache service's per-track records in line with the files on
     * disk and with what the audio service is playing. doInBackground returns whether any record
     * changed, and onPostExecute then redraws the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Has no constructor; whoever creates the task must assign this before execute, because
         * doInBackground dereferences it without a null check.
         */
        Radio252423 activity;

        /**
         * With an audio service present it reconciles both the download records and the playing
         * state of the current track; without one it only checks that downloaded files still
         * exist.
         */
        @Override
        protected final Boolean doInBackground(Object... nothing) {
            boolean changed;

            // Stays false unless some setFlag or setState call below changes a record, so an
            // unchanged cache causes no list redraw.
            changed = false;

            // Sync audio cache and playlist
            if (activity.playlist != null && activity.cacheService != null) {
                // The two settings are read once per run, so every track in this pass is judged
                // against the same values even if the settings change meanwhile.
                final boolean cachingEnabled, autoDownload;

                cachingEnabled = CacheSettings.isCacheEnabled();
                autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    /*
                     * Track if the current playlist is playing, so we can tell if a playing or paused stream is stopped
                     */
                    boolean isPlaying;
                    AudioItem currentItem;
                    int trackCount;

                    // isPlaying here means the service holds this same playlist, whether it is
                    // playing, paused or stopped; the service's actual state is asked for
                    // separately further down.
                    isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() stands in for the
                    // current item, so isSameAs gets an item to compare with instead of null.
                    currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    trackCount = activity.playlist.size();
                    // isCancelled is checked before each track, so the cancel from onStop ends the
                    // loop between tracks instead of running through the whole list.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem;

                        trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            final String trackURI;
                            final boolean isCurrentTrack;

                            trackURI = trackItem.uri;

                            isCurrentTrack = trackItem.isSameAs(currentItem);

                            // Only tracks with a cache record get their download records
                            // reconciled; tracks without one skip to the playing-state block
                            // below.
                            if (activity.cacheService.hasEntry(trackURI)) {
                                /*
                                 * We have a cache entry for this item.  Check to see if it's downloaded.
                                 */
                                CacheItem cacheItem = activity.cacheService.getItem(trackURI);
                                // The cached flag is cleared when caching is off, the record has
                                // no file name, or the file is gone. For example, a record with an
                                // empty fileName has length 0, so the flag is cleared and changed
                                // becomes true.
                                if (cacheItem.cached) {
                                    /*
                                     * Track is downloaded; make sure we still have a cache file
                                     */
                                    if (!cachingEnabled
                                            || activity.cacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        // Clearing the flag leaves the record's state untouched;
                                        // only the downloaded flag changes here.
                                        activity.cacheService.setFlag(trackURI, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    /*
                                     * Not marked as downloaded
                                     */
                                    if (cachingEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        /*
                                         * Cached file still exists, so mark it as downloaded
                                         */
                                        activity.cacheService.setFlag(trackURI, true);
                                    } else {
                                        // A DOWNLOADED record whose file cannot be confirmed is
                                        // reset to NONE, so the row no longer offers it as
                                        // downloaded.
                                        activity.cacheService.setState(trackURI, CacheItem.CacheState.NONE);
                                    }
                                    // Set in both branches because either setFlag or setState has
                                    // changed the record.
                                    changed = true;
                                }
                                // The state is read from the record fetched before the updates
                                // above, so it reflects the record as it was at the start of this
                                // track's checks.
                                final CacheItem.CacheState state = cacheItem.state;
                                // Only QUEUED records are started, and only when auto-download is
                                // on; live streams and items that are not downloadable stay
                                // queued.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    /*
                                     * Auto-download is enabled, so start a queued download
                                     */
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.download(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrentTrack)) {
                                    /*
                                     * A PLAYING or STREAMING state is stale when the playlist isn't playing
                                     * or the item is not the current song; clear it.
                                     */
                                    activity.cacheService.setState(trackURI, CacheItem.CacheState.STOPPED);
                                    // PLAYING or STREAMING is left only on the track the service
                                    // is currently on; any other record holding one of those
                                    // states is set to STOPPED.
                                    changed = true;
                                }
                            }
                            // This runs for the current track even when it has no cache record,
                            // and it runs after the stale-state clearing, so the current track
                            // always ends up with the service's live state.
                            if (isPlaying && isCurrentTrack) {
                                // A service that is neither playing nor paused, such as a stopped
                                // one, leaves the record as it is.
                                if (activity.audioService.isPlaying()) {
                                    /*
                                     * The service's playing--mark the cache service accordingly
                                     */
                                    if (activity.audioService.isStreaming()) {
                                        // Streaming playback is recorded as STREAMING, local
                                        // playback as PLAYING.
                                        activity.cacheService.setState(trackURI, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(trackURI, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    /*
                                     * The service is paused--mark the cache service accordingly
                                     */
                                    activity.cacheService.setState(trackURI, CacheItem.CacheState.PAUSED);
                                    // A paused service marks the current track as PAUSED.
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    /*
                     * No audio service: only check that downloaded files still exist.
                     */
                    int trackCount;

                    // Same file-existence checks as the branch above, without the playing-state
                    // handling, because there is no service to ask.
                    trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem;

                        trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            final String trackURI;

                            trackURI = trackItem.uri;
                            if (activity.cacheService.hasEntry(trackURI)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackURI);
                                if (cacheItem.cached) {
                                    /*
                                     * Track is downloaded; make sure we still have a cache file
                                     */
                                    if (!cachingEnabled
                                            || activity.cacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setFlag(trackURI, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        /*
                                         * Cached file still exists, so mark it as downloaded
                                         */
                                        activity.cacheService.setFlag(trackURI, true);
                                    } else {
                                        activity.cacheService.setState(trackURI, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Only a true result makes onPostExecute redraw the list.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // onPostExecute runs on the main thread, so it can touch the adapter. A cancelled task
            // or an unchanged cache leaves the list alone, and notifyDataSetChanged redraws every
            // row because the changed rows are not tracked.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter;

                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The list this screen shows. It is replaced as a whole by PlaylistManagerReceiver, and
     * onServiceConnected swaps in the service's own object when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Ringtone action (1, 2 or 3) and row index waiting on a permission prompt; -1 means nothing
     * is pending. They must outlive the prompt because the answer arrives later in
     * onRequestPermissionsResult or onActivityResult.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the resource arrays describe a list that must be expanded by the playlist manager.
     * It decides whether onStop saves the list and whether onRestart reloads it, and it is kept in
     * the instance state.
     */
    private boolean playlistExpandable;

    /*
     * List control
     */

    protected RecyclerView recyclerView;
    /**
     * Also used to save and restore the first visible row through the activity's preferences.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Reused by showToast, so a quick series of mode changes replaces the text of one toast
     * instead of stacking several.
     */
    private Toast toast = null;

    /*
     * Button/playback mode control
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText. The blinker toggles its visibility while paused, and
     * progressUpdater is posted on it when there is no seek bar.
     */
    private TextView timeCurrentView;

    /*
     * The playback buttons
     */
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Starting value only; applyTheme replaces it with the toolbar theme's text color or the color
     * from the swatch callback.
     */
    private int textColor = -536870913;
    /**
     * applyTheme sets this to the text color, then to the theme's accent color when a toolbar
     * theme is present.
     */
    private int activeColor = -536870913;

    /*
     * Menu controls
     */

    private boolean shareMenuEnabled = true;

    /**
     * These four flags gate both which row context menu entries are added and whether the matching
     * action runs when chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainedInstance;

    /*
     * Used by the options menu
     */
    private MenuItem refreshItem;
    /**
     * Remembers that refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once the refresh item is found. It is kept in the instance
     * state.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable lists
     * and kept in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Request to play the first track once both the playlist and the service are ready. onCreate
     * clears it, and onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean pendingAutoPlay;

    /*
     * Track info dialog
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold the contents of the track info dialog, so onPrepareDialog can fill
     * it again and onSaveInstanceState can carry it across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
     */
    View trackInfoView;
    int trackInfoScrollY;
    /**
     * Item whose info lookup is in flight; it is non-null only while a lookup runs, and
     * onSaveInstanceState stores it so a recreated activity knows one was running.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last stream whose info lookup failed with an I/O or parse error. isNewHtml
     * compares against it, so a second request for that same stream shows empty stats without
     * another network lookup.
     */
    volatile String lastBadHtml;

    /**
     * Created on the thread that constructs the activity, so the runnables it posts run on that
     * thread's looper.
     */
    private final Handler handler = new Handler();

    /*
     * Blinker
     */
    private boolean blinkState = false;
    /**
     * On each tick the runnable sets the time view to the current blink state and then flips it,
     * so the elapsed time flashes while paused; without a time view nothing changes.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if (!"com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the current one,
     * keeping its repeat and shuffle settings, and is then merged with the service; errors and
     * results that are not loaded end or restart progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            // LOADED: a saved list was read. It replaces the current one, is merged with the
            // service, shown, saved again and, when allowed, given to the service.
            if ("com.mivorio.dev542436.app514676.Radio252423.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final Playlist.RepeatMode currentRepeatMode;
                final Playlist.ShuffleMode currentShuffleMode;
                final Playlist newPlaylist;
                final boolean handToService;

                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the old one. The service only receives the new list when it had no
                // list or was holding this same playlist.
                handToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat keeps the current list's mode. Shuffle comes from getPlaylistMode.
                currentRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Both modes are read from the old list before the swap on the next lines;
                // getPlaylistMode falls back to the service's mode or SEQUENTIAL when there is no
                // list.
                currentShuffleMode = getPlaylistMode();
                newPlaylist = Radio252423_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Order matters: syncWithService must run after the swap so the service's
                    // current track is located in the new list, and the view is then refreshed
                    // from that list.
                    syncWithService(playlist);
                    refreshPlaylistView();
                    // savePlaylist puts this list into the manager's static slot and asks the
                    // manager to write it to the playlist file.
                    savePlaylist();
                    if (handToService) {
                        // Hands the new list over explicitly, since syncWithService leaves the
                        // service's list alone when it belongs to a different playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // If the service is paused on this list, the time display blinks again,
                        // which a fresh list would otherwise not show.
                        startBlinker();
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // NOT_LOADED: there was no usable saved list, so it is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252423.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final Playlist.RepeatMode currentRepeatMode;
                final Playlist.ShuffleMode currentShuffleMode;
                final Playlist newPlaylist;
                final boolean handToService;

                handToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                currentRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                currentShuffleMode = getPlaylistMode();
                newPlaylist = Radio252423_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress stops even when no list was delivered, so the refresh spinner cannot
                // stay on.
                stopRefreshProgress();
            } else if ("com.mivorio.dev542436.app514676.Radio252423.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                /* NOP */
            } else if ("com.mivorio.dev542436.app514676.Radio252423.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString;

                // The status travels as an enum name and is turned back into a PlaylistStatus;
                // only ERROR_EXPANDING needs action, which is to stop the refresh spinner.
                statusString = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status;

                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Receiver for audio broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Audio broadcasts are dropped unless the service holds this activity's playlist, so
         * another screen's playback never changes this title, timer or buttons.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText;
                final AudioService.PlaybackState state;

                stateText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                // Preparing: the title comes from the service, the buttons show playing, blinking
                // stops, and the seek bar and time restart from 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    updateControls(true);
                    stopBlinker();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                // Stopped: progress is reset and the title is blanked unless it already reads
                // no_track; for example a stale song title becomes empty, while no_track stays.
                case Stopped:
                    resetProgress();
                    updateControls(false);
                    stopBlinker();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;

                case Playing:
                    updateNowPlaying();
                    updateControls(true);
                    stopBlinker();
                    break;

                // Paused: the play button comes back and the elapsed time starts blinking.
                case Paused:
                    updateControls(false);
                    startBlinker();
                    break;

                default:
                    break;
                }
                // Every state change redraws all rows so each row's playing indicator matches the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is updated whether or not a seek bar exists; only the seek bar
                // update depends on it.
                if (seekBar != null) {
                    final int seekPosition;

                    seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition;

                    seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle;

                trackTitle = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no_track string. A real title is blanked
                // when the service is stopped and the shown text is something other than no_track,
                // so a stopped screen does not show a stale song.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTitleText(trackTitle);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
                /* NOP */
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                String errorMessage;

                errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Error text takes the place of the title; a broadcast without a message
                    // leaves the title alone.
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the starting intent's AutoPlayTrack extra, -1 meaning none. It is read only
     * on a fresh start and used once, either in onServiceConnected or in refreshPlaylistView,
     * whichever finds both the list and the service ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Guards against binding twice between the bindService call and the connection callback;
     * onStop clears it together with serviceBound.
     */
    private boolean serviceStarting = false;

    /**
     * Connection to the audio service. On connect it refreshes the now-playing display, shares one
     * playlist object with the service, and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            final Playlist servicePlaylist;

            // The binder must be a ServiceBinder; the service object is taken from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }
            // When the service already holds this same playlist with tracks, its object is adopted
            // so both sides share one list and current index. When the service holds no list or an
            // empty one, it is given this activity's list instead.
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit autoPlayTrack from the starting intent takes precedence over
                // pendingAutoPlay, which plays track 0; both are cleared so the play happens only
                // once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service first preloads one cache file and then switches to this screen's
            // own cache file, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.preload("audio_cache.dat");
            cacheService.switchTo("Radio252423_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader reference is dropped along with the connection.
            cacheLoader = null;
        }
    };

	/**
	 * Builds the share text for an item as title followed by whichever of album, artist and year
	 * are present in parentheses. For example title Song, no album, artist Band and year 1999 give
	 * Song (Band, 1999). A remote item also gets its URI appended, an item without a title falls
	 * back to its URI alone, and the result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem currentItem) {
		String shareText = "";
		if (currentItem != null) {
			final String title = currentItem.title;
			if (title != null && title.length() > 0) {
				final String album = currentItem.album;
				final String artist = currentItem.artist;
				final String year = currentItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses are added only when at least one detail exists; otherwise the title
				// stands alone.
				if (hasAlbum || hasArtist || hasYear) {
					shareText = title + " (";
					if (hasAlbum) {
						shareText += album;
						if (hasArtist) {
							shareText += ", " + artist;
						}
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasArtist) {
						shareText += artist;
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasYear) {
						shareText += year;
					}
					shareText += ")";
				} else {
					shareText = title;
				}
				// Only remote items get the URI appended, after a separating space when text is
				// already present.
				if (currentItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else {
				String uri = currentItem.uri;
				if (uri != null && uri.length() > 0) {
					shareText = currentItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, shareText);
	}

    /**
     * Receives the result of a live stream info lookup and forwards the stats to showTrackInfo, or
     * on failure clears the lookup state and tells the user.
     */
    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener2 {
        private final Radio252423 activity;
        private final AudioItem origItem;

        StreamInfoListener(Radio252423 caller, AudioItem item) {
            activity = caller;
            origItem = item;
        }

        @Override
        public void onStreamStats(StreamStats stats) {
            activity.showTrackInfo(origItem, stats);
        }

        @Override
        public void onError(String uri, int code) {
            // Only I/O and parse failures mark the URI as bad; other error codes leave lastBadHtml
            // as it was, so those streams are tried again next time.
            if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                activity.lastBadHtml = uri;
            }
            activity.infoTask = null;
            activity.pendingItem = null;
            // Removes the getting-info progress dialog, whose id is 3.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Forwards file metadata from an asset or file lookup to showTrackInfo for the item it was
     * created with.
     */
    static final class MetadataListener implements TrackInfoListener {
        private final Radio252423 activity;
        private final AudioItem origItem;

        MetadataListener(Radio252423 caller, AudioItem item) {
            activity = caller;
            origItem = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            activity.showTrackInfo(origItem, info);
        }
    }

    /**
     * Posted through the handler when an asset cannot be opened, so removing the progress dialog
     * happens after onPrepareDialog has returned.
     */
    static final class AssetLoadFailure implements Runnable {
        private final Radio252423 activity;
        private final AudioItem origItem;

        AssetLoadFailure(Radio252423 caller, AudioItem item) {
            activity = caller;
            origItem = item;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
        }
    }

    /**
     * Clears the in-flight lookup at once, then on the handler thread removes the progress dialog,
     * builds the dialog text and shows dialog 2. Only StreamStats results produce listener and
     * bitrate lines; plain metadata gives just the title.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // A TrackInfo that is not StreamStats, such as file metadata, leaves stats null and so
        // produces no statistics text.
        final StreamStats stats = info instanceof StreamStats ? (StreamStats) info : null;
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    final String trackTitle, shoutcast;

                    removeDialog(3);

                    // The empty StreamStats instance is compared by reference and treated like no
                    // stats at all.
                    if (stats != null && stats != StreamStats.empty()) {
                        final String lineSep = System.getProperty("line.separator");

                        // With stream stats the current song goes under the station title after a
                        // blank line; for example Station X and song Tune give Station X, an empty
                        // line, then Tune. An empty song title leaves just the item title.
                        trackTitle = stats.getSongTitle().length() > 0
                                ? (item.title + lineSep + lineSep + stats.getSongTitle()) : item.title;

                        // One line each for online status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, joined with the system line
                        // separator.
                        shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year come from the lookup result when there is one, and
                    // the description always comes from the playlist item.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Posted when the getting-info dialog is prepared without an item, so the dialog removes
     * itself after onPrepareDialog returns.
     */
    static final class NoTrackSelected implements Runnable {
        private final Radio252423 activity;

        NoTrackSelected(Radio252423 caller) {
            activity = caller;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
     * the dialog some other way calls the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // actionType: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setSoundWithPermission(int actionType, int trackIndex) {
        // Stored first, so the permission answer, which arrives later in
        // onRequestPermissionsResult, knows which track and sound type to act on.
        pendingRingtoneType = actionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user is asked first; OK
            // requests the permission, while Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType is used as the request code, so
                                        // onRequestPermissionsResult can map 1, 2 or 3 back to the
                                        // sound type.
                                        ActivityCompat.requestPermissions(Radio252423.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The request code is the action type; for example an alarm request uses 3 and comes
            // back as TYPE_ALARM in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, actionType);
            return;
        }
        // Permission is already held, so the sound is set at once and the pending values are
        // cleared.
        switch (actionType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system screen for changing system settings for this package after the user
     * confirms; the answer arrives in onActivityResult with request code 50, which then continues
     * with setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int actionType, int trackIndex) {
        pendingRingtoneType = actionType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android M the write settings permission is granted at install, so this returns true;
     * from M on, Settings.System.canWrite reports the per-app grant.
     */
    private boolean canWriteSettings() {
        boolean allowed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }

    /**
     * True for any non-null URI other than the last failed one; for example after a failed lookup
     * of a stream URI, the same URI returns false and a different one returns true.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /*
     * Hands the playlist to the audio service, keeping the service's current track selected.
     */
    private void syncWithService(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list. When the service has no list, the
        // new list is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // The old playlist field is compared with the service's list. When they are equal
                // the new list is not re-indexed. Otherwise the service's list must describe the
                // same playlist as the new one, or the service is left alone and this method
                // returns.
                if (!current.equals(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Prefers the service list's current index while it still points at the
                    // service's current item. Otherwise the item is searched in the new list,
                    // first as the same item and then by URI, giving -1 when it is not found or
                    // there is no current item.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list before the service takes
                // it over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * telephony when the type is a ringtone. The first failing check shows its own toast;
	 * otherwise SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void setRingtone(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;

				// An out-of-range index gives a null item and the could-not-get-item message
				// instead of an exception.
				item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
					} else if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !hasTelephony()) {
						// A ringtone needs telephony; notification and alarm sounds do not go
						// through this check.
						int msgId = R.string.unable_to_set_ringtone_on_wifi;

						Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only a reported phone type of
     * NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr;

        telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Lower-cases the word Radio, giving radio_event.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252423_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public final void onItemClick(final int itemIndex) {
        // A negative index means no row and is ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        // Analytics event values; results are not used here
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id the row index, and
     * onContextItemSelected decodes both. Track info is offered only for a real item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            final AudioItem item;

            item = playlist.getItem(itemIndex);
            if (item != null) {
                String title = item.title;

                menu.setHeaderTitle(title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the row index in the item
     * id. Actions that need a service intent set controlIntent, which is started once after the
     * switch.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent controlIntent;
        boolean playStarted;
        final int itemIndex;

        itemIndex = item.getItemId();
        // An item id of -1 carries no row, so the item is left to the base class.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        controlIntent = null;
        playStarted = false;
        switch (item.getGroupId()) {
        case 1: // ringtone
            if (ringtoneAllowed) {
                // Write settings access is checked before storage permission; without it the user
                // is sent to the settings screen first, and onActivityResult resumes the flow.
                if (canWriteSettings()) {
                    setSoundWithPermission(1, itemIndex);
                } else {
                    requestWriteSettingsPermission(1, itemIndex);
                }
            }
            break;

        case 2: // notification sound
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, itemIndex);
                } else {
                    requestWriteSettingsPermission(2, itemIndex);
                }
            }
            break;

        case 3: // alarm sound
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, itemIndex);
                } else {
                    requestWriteSettingsPermission(3, itemIndex);
                }
            }
            break;

        case 4: // share
            if (shareAllowed) {
                Intent intent;

                intent = null;
                if (playlist != null) {
                    AudioItem currentItem;

                    currentItem = playlist.getItem(itemIndex);
                    if (currentItem != null) {
                        String shareText;

                        shareText = describeTrack(currentItem);
                        if (shareText.length() == 0) {
                            // An empty description falls back to a listening-to text built from
                            // the app name.
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        case 6: // track info
            if (playlist != null) {
                final AudioItem infoItem;

                infoItem = playlist.getItem(itemIndex);
                if (infoItem != null) {
                    // Only records the item and opens dialog 3; onPrepareDialog starts the actual
                    // lookup.
                    pendingItem = infoItem;
                    showDialog(3);
                }
            }
            break;

        // Download and play: a pending PLAY intent carrying the row index, player type, playlist
        // id, manager prefix, title and a pending load intent is handed to the cache service as
        // its autoplay intent, or sent with a DOWNLOAD intent when the cache service is not bound.
        case 11: // download and play
            if (playlist != null) {
                final AudioItem trackItem;

                trackItem = playlist.getItem(itemIndex);
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    final int requestCode;
                    final PendingIntent pi;
                    final Intent playIntent;
                    final String title;

                    // Each PendingIntent gets its own request code from RequestCodes.next, so the
                    // play and load intents are kept apart.
                    requestCode = RequestCodes.next();
                    title = trackItem.title;
                    playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio252423_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio252423_PlaylistManager.createLoadIntent(this, "Radio252423_playlist.json");
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pi != null) {
                        if (cacheService != null) {
                            cacheService.startDownload(trackItem.uri, false, true, pi);
                        } else {
                            Intent cacheIntent;

                            cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pi);
                            startService(cacheIntent);
                        }
                        // Set only when the pending intent could be created; a null one shows the
                        // unable-to-start message instead.
                        playStarted = true;
                    } else {
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case 12: // download to cache
            if (playlist != null) {
                final AudioItem trackItem;

                trackItem = playlist.getItem(itemIndex);
                // Live streams and items that are not downloadable are never queued for download.
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    if (cacheService == null) {
                        controlIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        controlIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", trackItem.uri);
                        controlIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                    } else {
                        cacheService.download(trackItem.uri);
                    }
                }
            }
            break;

        case 13:
            // Cancelling needs a bound cache service; there is no intent fallback for it.
            if (playlist != null && cacheService != null) {
                final AudioItem trackItem;

                trackItem = playlist.getItem(itemIndex);
                if (trackItem != null) {
                    cacheService.cancelDownload(trackItem.uri);
                }
            }
            break;

        case 14:
        case 15:
            playTrack(itemIndex);
            playStarted = true;
            break;

        case 16: // pause
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                controlIntent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
            }
            break;

        case 17: // stop
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                controlIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
            }
            break;

        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;

                // On the current row, playback is stopped first and the cached size is then reset
                // to 0; on any other row only the size is reset, and only when the cache service
                // is bound.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(itemIndex), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setSize(playlist.getUri(itemIndex), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 19: // delete from cache
            if (playlist != null) {
                AudioItem trackItem;

                trackItem = playlist.getItem(itemIndex);
                if (trackItem != null) {
                    if (cacheService == null) {
                        controlIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        controlIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", trackItem.uri);
                    } else {
                        cacheService.delete(trackItem.uri);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        // Services are started here so that each branch only has to prepare the intent.
        if (controlIntent != null) {
            startService(controlIntent);
        }
        if (playStarted) {
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub musicControls;
        Intent startIntent;
        Display display;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        /*
         * Set title and inflate toolbar stub
         */

        setToolbarTitle(R.string.Radio252423_activity_title);
        // The stub is inflated with the radio controls layout, and setInflatedId with NO_ID keeps
        // the stub's own id on the inflated view, so music_controls can be found again in
        // onToolbarSwatchReady.
        musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only when not already held and gets this activity as its click
        // listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        /*
         * Set up playlist control
         */

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

        /*
         * Check for restored state
         */

        boolean gettingTrackInfo = false;
        // pendingItem being present means a track-info lookup was running when the state was
        // saved. gettingTrackInfo then makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            // The restored trackInfo fields let onPrepareDialog fill the dialog again after
            // recreation.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored status text is put back on screen at once.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        /*
         * Check for auto-play
         */
        startIntent = getIntent();
        // Auto-play comes only from a fresh launch; after recreation the saved state is present,
        // so a rotation does not start playback again.
        if (startIntent != null && savedInstanceState == null) {
        	autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        /*
         * Check saved playlist; if it exists, load it, otherwise expand the default one.
         */
        pendingAutoPlay = false;
        // With the manager idle, an expandable list is loaded from its saved file, and any other
        // list is built here straight from the resource arrays.
        if (!Radio252423_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio252423_track_types, R.array.Radio252423_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 0 while track info is open or pending, and otherwise 86400000
                // ms, which is 24 hours.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander;
                Playlist.PlaylistExpander tracks;

                expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252423/radio_playlist_66";
                tracks = expander.fromResources(this,
                    R.array.Radio252423_track_files, R.array.Radio252423_track_titles,
                    R.array.Radio252423_track_descriptions, R.array.Radio252423_track_types);
                // The directly built list gets the current shuffle mode and starts with repeat off
                // before being shown.
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no new load starts. Expandability is recomputed only
            // on a fresh start, since the restored value is kept otherwise, and the spinner is
            // shown while expanding; the result arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio252423_track_types, R.array.Radio252423_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio252423_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        /*
         * Finish up startup
         */

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation.
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // A color of -1 makes applyTheme take the text color from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // A primary color of -1 leaves the panel background alone, but the text color is still
        // applied.
        if (primaryColor != -1) {
            final LinearLayout controlPanel;

            swatchColor = primaryColor;
            controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(swatchColor);
            }
        }
        applyTheme(textColor);
    }

    // A color of -1 takes the text color from the toolbar theme
    private void applyTheme(int color) {
        // With -1 and no toolbar theme, textColor keeps its previous value. activeColor then
        // starts from textColor and becomes the theme's accent color when a theme exists.
        if (color == -1) {
            final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        activeColor = textColor;
        final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), textColor);
        }
        {
            // The same text color tints the play, pause and stop icons and colors the title and
            // time text.
            final ImageView playImage;

            playImage = (ImageView) findViewById(R.id.play);
            if (playImage != null) {
                playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
            final ImageView pauseImage;

            pauseImage = (ImageView) findViewById(R.id.pause);
            if (pauseImage != null) {
                pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
            final TextView titleTextView;

            titleTextView = (TextView) findViewById(R.id.track_title);
            if (titleTextView != null) {
                titleTextView.setTextColor(textColor);
            }
            final TextView timeTextView;

            timeTextView = (TextView) findViewById(R.id.time_current);
            if (timeTextView != null) {
                timeTextView.setTextColor(textColor);
            }
            final ImageView stopImage;

            stopImage = (ImageView) findViewById(R.id.stop);
            if (stopImage != null) {
                stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write settings screen. If access is now granted and a request is
        // pending, it continues to the storage permission step; otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater;

		inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown in the bar with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed, and any progress requested earlier is started
        // now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public void onStop() {
		super.onStop();

		/*
		 * Save current playlist
		 */

		if (playlistExpandable && !Radio252423_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		/*
		 * Stop sync background task if it's running
		 */

		if (syncTask != null) {
			// Cancelling with interruption stops the reconciliation loop between tracks.
			syncTask.cancel(true);
			syncTask = null;
		}
		stopBlinker();

		/*
		 * Unbind from the audio service and unregister receivers
		 */

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (timeCurrentView != null) {
			// Removing the callback stops progressUpdater from rescheduling itself after the
			// screen is hidden.
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// Clearing titleView makes the next updateNowPlaying set the title again from the service.
		titleView = null;

		/*
		 * Clean up references to soon-to-be-unavailable views
		 */

		seekBar = null;

		stopRefreshProgress();
	}

    // Used for preserving last HTML text
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a lookup is in flight; onCreate treats the key's presence as a lookup
        // having been running.
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView;

            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// Saves the scroll position before expanding, so the refreshed list opens at the same
			// row.
			saveListState();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share:
			String shareText;

			shareText = "";
            // Prefers the service's now-playing text, ignoring no_track, and adds the URI for
            // remote items. Without a current track in the service it describes the playlist's
            // current item, and an empty result becomes the app name text.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle;

                trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                final AudioItem currentItem;

                currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(playlist.getCurrentItem());
            }
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			// Quick-stop
            if (audioService != null) {
                Intent stopIntent;

                stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
			handled = true;
			break;

		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

    /**
     * Seeds the manager's static slot with a list that has this screen's name, modes and owner,
     * then sends the resource array ids and file name as extras. The manager saves after expanding
     * and answers with an EXPANDED or ERROR broadcast.
     */
    void expandPlaylist() {
        final Intent expandIntent;
        final Playlist.PlaylistExpander expander;

        expandIntent = new Intent("com.mivorio.dev542436.app514676.Radio252423.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252423_PlaylistManager.class);

        expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252423/radio_playlist_66";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio252423_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252423_track_files);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252423_track_titles);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252423_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252423_track_types);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252423_playlist.json");
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    // Dialog ids: 2 = track info, 3 = getting track info
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
        // Dialog 2 shows the track info layout; closing it with OK or cancelling clears
        // showingTrackInfo so it is not restored later.
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface d, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        // Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running lookup
        // and drops the pending item.
        case 3:
            final ProgressDialog progress;

            progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface d) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and the current track on each pause.
        saveListState();
        retainedInstance = false;
    }

    /**
     * Request codes 1, 2 and 3 are the sound types; the sound is set only when the first result is
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted or not, including codes passed
        // to the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's last status decides: after an expansion the list is
        // expanded again, and after a save it is reloaded with the 24-hour limit.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status;

            status = Radio252423_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so its listener does not act on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);

        /*
         * Bind to services
         */

        if (!serviceBound && !serviceStarting) {
            final Intent intent;

            serviceStarting = true;
            intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        /*
         * Register receivers for broadcasts
         */

        if (audioReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252423.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252423.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252423.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The display is refreshed at once in case the service was already bound.
        updateNowPlaying();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        // Starts the lookup for the pending item: a stream info task for live streams unless that
        // URI failed before, an asset metadata task for bundled assets, and a stream metadata task
        // for other files.
        case 3: {
            final AudioItem requestedItem = pendingItem;

            if (requestedItem != null) {
                if (requestedItem.type.isLiveStream()) {
                    // Starting a stream info task
                    if (isNewHtml(requestedItem.uri)) {
                        final StreamInfoTask2 streamTask;

                        pendingItem = requestedItem;
                        streamTask = new StreamInfoTask2(new StreamInfoListener(this, requestedItem));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{requestedItem.uri});
                    } else {
                        // A stream that failed before gets the dialog at once with empty stats
                        // instead of a new lookup.
                        showTrackInfo(requestedItem, StreamStats.empty());
                    }
                } else {
                    // Starting a file metadata task
                    final MetadataListener listener;

                    pendingItem = requestedItem;
                    listener = new MetadataListener(this, requestedItem);
                    if (requestedItem.isAsset()) {
                        final AssetInfoTask assetTask;

                        assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            final String assetPath;

                            {
                                final String filePath, folderName;

                                filePath = requestedItem.uri;
                                // Assets are opened under the playlist folder when one is set; for
                                // example folder radio and uri a.mp3 give radio/a.mp3.
                                folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    assetPath = folderName + "/" + filePath;
                                } else {
                                    assetPath = filePath;
                                }
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AssetLoadFailure(this, requestedItem));
                            }
                        }
                    } else {
                        final StreamInfoTask metadataTask;

                        metadataTask = new StreamInfoTask(listener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{requestedItem.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to look up, so removing the dialog is
                // posted.
                if (handler != null) {
                    handler.post(new NoTrackSelected(this));
                }
            }
            break;
        }

        // Dialog 2 is filled from the saved fields; an empty title shows the no-title text, and
        // each of artist, album, year, stream stats and description hides its heading, rule and
        // text when empty.
        case 2:
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    View view;
                    TextView textView;

                    view = trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        textView = (TextView) view;
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistHeading = view;
                    view = trackInfoView.findViewById(R.id.artist_line);
                    final View artistLine = view;
                    view = trackInfoView.findViewById(R.id.artist_text);
                    if (view != null) {
                        textView = (TextView) view;
                    } else {
                        textView = null;
                    }
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    final View albumHeading = view;
                    view = trackInfoView.findViewById(R.id.album_line);
                    final View albumLine = view;
                    view = trackInfoView.findViewById(R.id.album_text);
                    if (view != null) {
                        textView = (TextView) view;
                    } else {
                        textView = null;
                    }
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    final View yearHeading = view;
                    view = trackInfoView.findViewById(R.id.year_line);
                    final View yearLine = view;
                    view = trackInfoView.findViewById(R.id.year_text);
                    if (view != null) {
                        textView = (TextView) view;
                    } else {
                        textView = null;
                    }
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastHeading = view;
                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    final View shoutcastLine = view;
                    view = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (view != null) {
                        textView = (TextView) view;
                    } else {
                        textView = null;
                    }
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionHeading = view;
                    view = trackInfoView.findViewById(R.id.description_line);
                    final View descriptionLine = view;
                    view = trackInfoView.findViewById(R.id.description_text);
                    if (view != null) {
                        textView = (TextView) view;
                    } else {
                        textView = null;
                    }
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView;

                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll offset is applied after the dialog
                                // has laid out its text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId;

            viewId = view.getId();
            // Play hands this playlist to the service and starts from the current index, or 0
            // without a list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    Intent playIntent;

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list the service changes track; otherwise only the
                // local selection moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        RecyclerView.Adapter adapter;

                        playlist.previous();
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        RecyclerView.Adapter adapter;

                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between sequential and shuffle and shows a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // starting from OFF when no mode is set.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the shuffle mode from the playlist, then from the service, and falls back to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode returnShuffleMode;

        returnShuffleMode = null;
        if (returnShuffleMode == null) {
            if (playlist != null) {
                returnShuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    returnShuffleMode = audioService.getShuffleMode();
                } else {
                    returnShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return returnShuffleMode;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the result arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent loadIntent;

        loadIntent =
            new Intent("com.mivorio.dev542436.app514676.Radio252423.PlaylistManager.action.LOAD", null, this,
                    Radio252423_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252423_playlist.json");
        loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap the playlist in.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252423));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Auto-play needs both the list and the service. Because && binds tighter than ||, play
        // starts when the service is stopped, or when it is paused on another list; for example
        // paused on this same list does nothing.
        if (playlist != null && audioService != null) {
            boolean samePlaylist;

            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // pendingAutoPlay is cleared even when playback did not start, so it acts only once.
            pendingAutoPlay = false;
        }
    }

    /**
     * Scrolls to the row saved under listIndex, or the top when none was saved.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences;

        preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int index;

            index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            int index;

            // With no fully visible row the index is -1, which is saved as 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences preferences;

            preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor;

                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Player state and current track are saved only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTitleText(String titleText) {
        // The text is stored even when the view is missing, so it is kept in the instance state.
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * The mode is applied to both this list and the service's list, saved under PLAYLIST_MODE, and
     * shown as a toast when a message is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
        final Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service, the playlist and the REPEAT_MODE preference all get the new mode; a null or
     * empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Before the menu exists the request is only remembered, and onCreateOptionsMenu starts it
     * later.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The list is put in the manager's static slot before the service starts, so the save writes
     * this list.
     */
    private void savePlaylist() {
        final Intent saveIntent;

        saveIntent =
            new Intent("com.mivorio.dev542436.app514676.Radio252423.PlaylistManager.action.SAVE", null, this,
                    Radio252423_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252423_playlist.json");
        Radio252423_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Sets the current index, takes the item from the adapter and, when both it and the service
     * exist, gives the service this list and starts playing that index. An unbound service is
     * bound again; a bound one refreshes the display at once.
     */
    private void playTrack(int itemIndex) {
        AudioItem item;
        Intent playIntent;
        PlaylistAdapter adapter;

        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);
            // Clearing titleView makes updateNowPlaying take the title from the service again.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only runs when the service holds this list. It sets the title if needed and the elapsed
     * time, with 0:00 when the position is -1 or there is no current track, restarts the
     * one-second updater while playing, and updates the buttons.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int seekPosition;
                seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first keeps a single updater running, so repeated calls do not
                    // stack one-second ticks.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The seek bar is looked up lazily and set to 0 along with the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinker() {
        // Stopping the blinker needs the time view, which is then made visible so it never stays
        // hidden.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looked up lazily by setTimeText and setTitleText; a null value makes updateNowPlaying set
     * the title again.
     */
    private TextView titleView;
    private void setTimeText(String timeCurrent) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeCurrent);
        }
    }

    /**
     * Updates the seek bar and time from the service position every 1000 ms and reposts itself
     * only while the service is playing, so it stops by itself when playback stops. A position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            final int seekPosition;

            if (audioService != null) {
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void updateControls(boolean playing) {
        if (playing) {
            // Playing counts only when the service holds this list, so another list's playback
            // shows the play button.
            if (isPlayingThisPlaylist()) {
                playing = true;
            } else {
                playing = false;
            }
        } else {
            playing = false;
        }
        ImageButton button;

        button = playButton;
        if (button == null) {
            button = playButton = (ImageButton) findViewById(R.id.play);
        }
        if (button != null) {
            // While playing, play is hidden and pause shown; otherwise the reverse. Buttons are
            // looked up lazily.
            if (playing) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }
        button = pauseButton;
        if (button == null) {
            button = pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (button != null) {
            if (playing) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }
}
