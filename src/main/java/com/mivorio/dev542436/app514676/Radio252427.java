/*
 * Shows a fixed radio playlist as a list, binds to an audio playback service and drives it through
 * intents, then mirrors the service's broadcasts in the play/pause buttons, seek bar, time label
 * and track title. A separate playlist manager service loads, expands and saves the playlist when
 * asked by intent. It reports back through local broadcasts, and PlaylistManagerReceiver swaps the
 * new playlist in and hands it to the audio service. The audio binding and all three receivers
 * exist only between onStart and onStop, so audioService and the receivers may be null at other
 * times. Row context menus open track-info dialogs, share text, manage cached downloads and set a
 * track as ringtone. The ringtone path runs through a write-settings step and a storage-permission
 * step, with the request held in pendingRequestCode and pendingTrackIndex until it finishes or is
 * dropped.
 */
package com.mivorio.dev542436.app514676;

import android.Manifest;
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
import android.graphics.Color;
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
 * Serves as click listener for the control buttons and as item-click and context-menu listener for
 * PlaylistAdapter rows; refreshPlaylistView passes this activity to the adapter in all three
 * listener roles.
 */
public class Radio252427 extends MivorioActivity
                            implements View.OnClickListener,
                                        PlaylistAdapter.ItemClickListener,
                                        PlaylistAdapter.ContextMenuListener {
    /**
     * Key in the activity's private preferences holding the first fully visible row;
     * saveListPosition writes it and restoreListPosition scrolls back to it.
     */
    private static final String SAVED_LIST_INDEX = "listIndex";
    /**
     * Name given to every playlist this activity builds, in both onCreate and expandPlaylist, so
     * playlists from either path share one name.
     */
    private static final String PLAYLIST_ID = "Radio252427/radio_playlist_69";
    /**
     * File the manager service loads from and saves to; the same name goes into the load, expand
     * and save intents and into the reload PendingIntent built for offline play.
     */
    private static final String PLAYLIST_FILENAME = "Radio252427_playlist.json";
    /**
     * Written to audioService.playerType and sent as the PLAYER_TYPE extra each time this activity
     * hands its playlist to the service.
     */
    private static final int PLAYLIST_PLAYER_TYPE = 3;
    /**
     * Per-activity cache file; cacheConnection switches the cache service to it after preloading
     * the shared file below.
     */
    private static final String AUDIO_CACHE_FILENAME = "Radio252427_cache.dat";
    private static final String GLOBAL_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Request codes used both for the runtime storage permission request and as
     * pendingRequestCode; onRequestPermissionsResult and requestStoragePermissionAndSet map each
     * one to a RingtoneManager type.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can recognise the return from that screen.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog: the
     * info dialog and the progress dialog shown while info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids. Each menu item's id is the row position and onContextItemSelected
     * switches on the group. onCreateItemContextMenu adds only the INFO, RINGTONE, NOTIFICATION,
     * ALARM and SHARE groups.
     */
    private static final int AUDIO_CONTEXT_GROUP_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int AUDIO_CONTEXT_GROUP_ALARM = 3;
    private static final int AUDIO_CONTEXT_GROUP_SHARE = 4;
    private static final int AUDIO_CONTEXT_GROUP_INFO = 6;
    private static final int AUDIO_CONTEXT_GROUP_PLAY_OFFLINE = 11;
    private static final int AUDIO_CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int AUDIO_CONTEXT_GROUP_CANCEL = 13;
    private static final int AUDIO_CONTEXT_GROUP_PLAY = 14;
    private static final int AUDIO_CONTEXT_GROUP_RESUME = 15;
    private static final int AUDIO_CONTEXT_GROUP_PAUSE = 16;
    private static final int AUDIO_CONTEXT_GROUP_STOP = 17;
    private static final int AUDIO_CONTEXT_GROUP_REMOVE = 18;
    private static final int AUDIO_CONTEXT_GROUP_DELETE = 19;

    private static boolean firstRun = true;

    /**
     * -1 marks not yet read; onCreate fills it from AppInfo, and the share paths pass it when
     * building the app-name fallback text.
     */
    int accentColor = -1;

    /**
     * Once a second, copies the service's playback position into the seek bar and time label. A
     * position of -1 shows "0:00" and gives the seek bar -1, which a ProgressBar clamps to its
     * minimum. Reposts itself only while the service reports playing, so the loop ends by itself
     * after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    String result;
                    if (pos != -1) {
                        result = TimeFormatter.format(pos);
                        seekBar.setProgress(pos);
                        setTimeText(result);
                    } else {
                        result = "0:00";
                        seekBar.setProgress(pos);
                        setTimeText(result);
                    }
                    // Reposts through whichever view exists; refreshPlaybackUi removes pending
                    // callbacks from timeCurrentView before posting, so that path never leaves two
                    // loops running.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    int pos = audioService.getPosition();
                    String result;
                    if (pos != -1) {
                        result = TimeFormatter.format(pos);
                        setTimeText(result);
                    } else {
                        result = "0:00";
                        setTimeText(result);
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Obtained in onCreate before onStart can run, so every receiver registration and
     * unregistration goes through this one instance.
     */
    private LocalBroadcastManager localBroadcastManager;

    /* Playlist. */
    private Playlist playlist;
    /* Playlist manager. */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * -1 in both fields means no ringtone request is pending. They are set and cleared as a pair
     * while the write-settings and storage permission steps run.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True when the resource arrays describe a playlist that needs expanding. It chooses between
     * loading from file and building directly, and it controls the save in onStop and the reload
     * in onRestart. Kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView or onServiceConnected plays track 0; onCreate resets it to
     * false, and each path that consumes it clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, cleared again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /* Audio service / player. */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder in audioConnection and nulled in onDestroy; most code checks it
     * because it stays null until the first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * serviceBound is true after connection; serviceBinding is true from the bindService call
     * until onStop. Together they keep onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Cache service handle and its bound flag are set from cacheConnection; the context-menu cache
     * actions fall back to starting the service by intent while the handle is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader cacheLoader;

    /**
     * Track-info dialog contents. They are filled by showTrackInfo, written to the saved state and
     * read back in onCreate, so the dialog can be rebuilt with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means the progress dialog is up, and onCreate
     * treats a restored value as info still being shown.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose stats fetch failed with an IO or parse error. isNewBadHtml
     * compares against it so that stream shows basic info without fetching again.
     */
    volatile String lastBadHtml;
    /**
     * The refresh action item, set in onCreateOptionsMenu. startProgressPending records a start
     * request that came before this item existed.
     */
    private MenuItem refreshMenuItem;
    /* Should we start the refresh animation when action is ready? */
    private boolean startProgressPending;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Feature switches for the context menu. onCreateItemContextMenu adds an item only when its
     * switch is true, and onContextItemSelected checks the switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable and
     * kept in the saved state.
     */
    private boolean needRefreshAction;

    private boolean shareVisible = true;

    /* Cache management. */

    private CacheSyncTask cacheTask;
    private int toolbarColor;
    /**
     * Initial toolbar colours, replaced in applyThemeColor from the toolbar theme or from the
     * swatch passed to onToolbarSwatchReady.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarTintColor = -536870913;

    /* Time remaining blinks when paused. */

    private String statusText;
    /**
     * One Toast is created lazily and reused by showToast, which replaces its text before each
     * show.
     */
    private Toast toast = null;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Phase of the paused-time blink; each blinkTimer tick applies it to the time label and then
     * flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread; showTrackInfo and onPrepareDialog post dialog
     * work to it from task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to play once the playlist and service are both ready; comes from the launch intent's
     * AutoPlayTrack extra, -1 means none, and it is reset to -1 after use.
     */
    private int autoPlayTrack = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playback broadcasts from the audio service. Each one is ignored unless the service's
     * playlist is this activity's playlist, so another screen's playback never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            // The STATE extra must hold the exact name of a PlaybackState constant, because
            // valueOf resolves it by name.
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: shows the service's now-playing text and the pause button, ends
                    // any blink and resets progress to zero before playback starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        // The blink may have left the label invisible in mid-cycle, so stopping it
                        // is followed by forcing the label visible.
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped: the seek bar may have been dropped in onStop, so it is looked up
                    // again before being reset to 0.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clears the title unless it already shows the no-track string, which then
                        // stays on screen.
                        String noTrack = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrack)) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: refreshPlaybackUi restarts the once-a-second position loop and
                    // rewrites the time.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused: shows the play button and starts blinking the frozen time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Rows draw their own play state, so the whole list is redrawn after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    String noTrack = getString(R.string.no_track);
                    if (statusText != null && !statusText.equals(noTrack)) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED asks for an expansion instead, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist: true when the service has none or is already on this playlist.
                boolean updateServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat mode comes from the outgoing playlist (OFF when there is none) and
                // shuffle from getShuffleMode, so user choices survive the reload.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands results over through a static current playlist rather than the
                // broadcast itself.
                Playlist newPlaylist = Radio252427_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // On every load, repeat keeps the current list's mode and shuffle is taken from
                    // getShuffleMode().
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    // Writes the freshly loaded list back through the manager so the file matches
                    // what is shown.
                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYLIST_PLAYER_TYPE;
                    }

                    // After the swap, the UI is refreshed from the service and the blink restarts
                    // if this playlist is paused.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio252427_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);
                    refreshPlaylistView();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYLIST_PLAYER_TYPE;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Background pass that reconciles each playlist entry in the cache service with files on disk
     * and with what the audio service is playing. It returns a Boolean telling whether any entry
     * changed, and onPostExecute redraws the list when one did. All state is read through radio.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio252427 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;
            // Nothing is checked unless both a playlist and a bound cache service exist; the
            // result then stays false.
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                // With the audio service present, play state is also written to the current
                // track's entry; the branch below only checks files.
                if (radio.audioService != null) {
                    // AudioItem.empty() stands in when another playlist is playing, so isSameAs
                    // matches no row and every PLAYING or STREAMING entry gets stopped.
                    boolean isPlayingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    result = false;
                    for (int i = 0; i < count; i++) {
                        // Checked before each item so cancel(true) from onStop ends a long pass
                        // early; results gathered so far are still returned.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            // Cache entries are keyed by the item's URI.
                            String key = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (radio.audioCacheService.hasEntry(key)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(key);
                                // A cached entry whose file has gone is unflagged. When useCache
                                // is false the file is never looked up, so every cached entry is
                                // unflagged.
                                if (cacheItem.cached) {
                                    // Has it been deleted outside of the app?
                                    boolean fileExists = false;
                                    if (useCache && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filepath = radio.audioCacheService.getCachePath(cacheItem.fileName);
                                        fileExists = new File(filepath).exists();
                                    }
                                    if (!fileExists) {
                                        radio.audioCacheService.setFlag(key, false);
                                        result = true;
                                    }
                                } else {
                                    // No file ... has an old download been completed?
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Entry marked DOWNLOADED but not flagged: the flag is set
                                        // if the file is present, otherwise the state falls back
                                        // to NONE. Both cases count as a change.
                                        boolean isDownloaded = false;
                                        // Has it been deleted outside of the app?
                                        if (useCache && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filepath = radio.audioCacheService.getCachePath(cacheItem.fileName);
                                            isDownloaded = new File(filepath).exists();
                                        }
                                        if (isDownloaded) {
                                            radio.audioCacheService.setFlag(key, true);
                                        } else {
                                            radio.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // With auto-download on, a QUEUED entry starts downloading, but
                                // only for a downloadable item that is not a live stream.
                                if (autoCache && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // track now playing from this playlist is set to STOPPED.
                                    if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                        radio.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. It is written whether or not the
                            // item had an entry before.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming())
                                        radio.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    else
                                        radio.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    result = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // There's no current item, so leave the other cache items alone
                    int count = radio.playlist.size();
                    // Same file checks as the branch above, without the play-state marking, since
                    // no service is bound.
                    result = false;
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (radio.audioCacheService.hasEntry(key)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    // Has it been deleted outside of the app?
                                    boolean fileExists = false;
                                    if (useCache && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filepath = radio.audioCacheService.getCachePath(cacheItem.fileName);
                                        fileExists = new File(filepath).exists();
                                    }
                                    if (!fileExists) {
                                        radio.audioCacheService.setFlag(key, false);
                                        result = true;
                                    }
                                } else {
                                    // No file ... has an old download been completed?
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = false;
                                        if (useCache && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filepath = radio.audioCacheService.getCachePath(cacheItem.fileName);
                                            isDownloaded = new File(filepath).exists();
                                        }
                                        if (isDownloaded) {
                                            radio.audioCacheService.setFlag(key, true);
                                        } else {
                                            radio.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService svc = radio.audioCacheService;
            }
            return result;
        }

        /**
         * Skips the redraw after cancellation; otherwise redraws the whole list when any entry
         * changed.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            if (!isCancelled()) {
                if (result) {
                    // Cache items have changed
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist is the
     * same playlist as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track where possible.
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Compares the service's current list against the playlist field, which both callers have
        // already set to newPlaylist. If they differ but are the same playlist, the current index
        // carries over. An index still pointing at the playing item is kept; otherwise the item is
        // searched by object, then by URI. Example: old index 3 no longer matches, and the playing
        // item's URI sits at 5 in the new list, so index 5 is set. A different playlist returns
        // without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Called whenever the service already holds a playlist, before any comparison.
                Playlist.prepare();
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // Reached for equal or same-identity lists; copies the service's state so rows
                // render as playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYLIST_PLAYER_TYPE;
        }
    }

    /**
     * Updates time, progress loop and buttons only when the service plays this playlist. The title
     * is rewritten only when trackTitleView was dropped (by onStop or playTrack), and the lookup
     * in setTrackTitle then restores it.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String result;
                    if (pos != -1)
                        result = TimeFormatter.format(pos);
                    else
                        result = "0:00";
                    setTimeText(result);
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Removing before posting keeps a single update loop when this runs
                            // again while one is already scheduled.
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                // A bound service playing another playlist leaves these controls untouched.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Pause shows only if the caller says playing and the service plays this playlist; otherwise
     * play shows. Buttons are looked up lazily because the controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Expands the refresh item's action view. Before the options menu exists the request is
     * stored, and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            // Action bar not ready yet.
            startProgressPending = true;
        }
    }

    /**
     * Also clears any stored start request, so a later menu creation does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Before API 23 (M) no runtime write-settings grant exists, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE blocks setting a
     * ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Looks first at the playlist, then at the service, then defaults to SEQUENTIAL. The result is
     * null if the playlist exists but its own mode is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * The manager replies by broadcast with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no usable
     * file exists, which then triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.action.LOAD", null, this, Radio252427_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    /**
     * The expander's result is stored as the manager's current playlist before the service starts,
     * because the manager fills that list from the resource arrays named by the extras below.
     * Repeat starts OFF and shuffle is copied from the current mode.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252427_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_ID;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio252427_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252427_track_files);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252427_track_titles);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252427_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252427_track_types);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the expanded list itself, which is why the EXPANDED handler does not
        // call savePlaylist.
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * The manager saves whatever playlist is set as current, so the field must be handed over
     * before the service starts.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.action.SAVE", null, this, Radio252427_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio252427_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Creates the adapter once, then only swaps its playlist, and scrolls back to the saved row.
     * Autoplay then runs at most once. An explicit autoPlayTrack wins and is cleared even when not
     * played. Playback starts only if the service is stopped, or paused on another playlist.
     * Example: autoPlayTrack 2 while paused on this same playlist plays nothing.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252427));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceListMatches = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !serviceListMatches))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Leaves autoPlayPending untouched when it is already false.
                if (!autoPlayPending)
                    return;
                boolean serviceListMatches = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !serviceListMatches))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sets the playlist's current index first. The item is then taken from the adapter, so nothing
     * plays until refreshPlaylistView has created one. The service gets this playlist and a play
     * intent carrying the row index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYLIST_PLAYER_TYPE;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);

                // Dropping the cached title view makes the next refreshPlaybackUi write the
                // now-playing text again.
                trackTitleView = null;
                // Binds when not bound yet; the connection callback then refreshes the UI,
                // otherwise it is refreshed here.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Final step of a ringtone request: a grant for code 1, 2 or 3 sets the pending track as
     * ringtone, notification sound or alarm. The pending pair is cleared afterwards for every
     * code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Return from the system write-settings screen. If writing is now allowed, the stored request
     * continues to the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    // Check for pending request
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of a ringtone request. It stores the request, then either explains and asks
     * through a dialog, asks directly, or, when storage is already granted, sets the ringtone at
     * once and clears the pair.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code so the result reaches
                                // onRequestPermissionsResult with the matching ringtone type.
                                ActivityCompat.requestPermissions(Radio252427.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setItemAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setItemAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setItemAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset request data
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Setting a ringtone needs external storage in the mounted state; anything else makes
     * setItemAsRingtone show an error.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns the localized name of a sound type for error toasts; any type other than alarm,
     * notification or ringtone throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, not a live stream, and, for
     * TYPE_RINGTONE only, a phone-capable device. Each failure shows its own toast. Passing items
     * go to SetRingtoneService with the item, the playlist folder and the type. Example:
     * TYPE_NOTIFICATION on a device without telephony passes the phone check.
     */
    private void setItemAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters: the control layout is inflated from the ViewStub before the buttons are
     * looked up, and the RecyclerView is set up before any refreshPlaylistView call in this
     * method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio252427_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id it has in its own layout.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Fixed size tells RecyclerView that item changes do not resize the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);

        boolean restoringTrackInfo;
        // Restores the dialog, title and menu state written in onSaveInstanceState; key names must
        // match those used there.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending track means info was being fetched, so the playlist reload below
            // treats track info as shown.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a recreated activity does not autoplay the same track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If no playlist load job pending ...
        if (!Radio252427_PlaylistManager.isLoading(this)) {
            // With no manager job running, an expandable playlist is loaded from file and arrives
            // by broadcast. Otherwise the list is built synchronously from the four resource
            // arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252427_track_types, R.array.Radio252427_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age passed to the manager: 86400000 ms is 24 hours.
                long expiryMillis = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    // Reload without an age limit while track info is being shown
                    expiryMillis = 0L;
                }
                loadPlaylist(expiryMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_ID;
                expander = expander.fromResources(this, R.array.Radio252427_track_files, R.array.Radio252427_track_titles, R.array.Radio252427_track_descriptions, R.array.Radio252427_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running; its result arrives through the receiver registered in
            // onStart. Fresh starts recompute the refresh flags, recreated ones keep the saved
            // values, and a running expansion restarts the animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252427_track_types, R.array.Radio252427_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio252427_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad layout is filled now and again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // White is the marker for "use the toolbar theme's text colour".
        applyThemeColor(Color.WHITE);
    }

    /**
     * A white swatch text colour means the toolbar theme's own text colour is used; any other
     * swatch colour is used directly. The tint colour comes from the theme's accent. The text
     * colour is applied to the play, pause and stop icons and to the title and time text.
     */
    private void applyThemeColor(int swatchTextColor) {
        if (swatchTextColor == Color.WHITE) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            toolbarTextColor = swatchTextColor;
        }
        toolbarTintColor = toolbarTextColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarTextColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarTextColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarTextColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A background of -1 means no swatch colour, so only the text colours are reapplied and the
     * controls bar keeps its background.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchTextColor) {
        if (backgroundColor != -1) {
        	toolbarColor = backgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(swatchTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the content ad into the same layout onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252427_activity_title);
    }

    /**
     * On connection, stores the service, refreshes the controls and resumes the blink if this
     * playlist is paused, then reconciles playlists. An empty service list receives this one. A
     * same-identity list is adopted, so the activity and service share one object. Pending
     * autoplay runs last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or missing service playlist is taken as a fresh service, so it
                    // receives this playlist with autoplay off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Service may have been destroyed
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYLIST_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Adopting the service's instance keeps index and state changes
                            // visible to both sides; the adapter is pointed at it too.
                            playlist = servicePlaylist;
                            audioService.playerType = PLAYLIST_PLAYER_TYPE;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Unlike refreshPlaylistView, this path plays the requested track without
                    // checking the service state.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        // Only the flag is reset; the audioService reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is preloaded before switching to this activity's file, and the
            // order of these two calls is kept.
            audioCacheService.preload(GLOBAL_CACHE_FILENAME);
            audioCacheService.switchTo(AUDIO_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Binds the audio service once, registers the three local receivers (each guarded by null so a
     * repeated onStart registers nothing twice), then syncs the controls with whatever state is
     * already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type
            // travel in the bind intent.
            Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", PLAYLIST_PLAYER_TYPE);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252427.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs before the bind completes, when audioService may still be null, so on a first start
        // it changes nothing.
        refreshPlaybackUi();
    }

    /**
     * The time label is looked up lazily because it lives in the inflated controls.
     */
    private void setTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(s);
        }
    }

    /**
     * statusText is updated even when the view is missing; it is what gets saved and compared with
     * the no-track string.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    @Override
    public void onResume() {
       super.onResume();
    }

    /**
     * Stores the scroll position on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
       super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info fetch with interruption and drops references to the pending item and
     * the service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    */
   @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
       playTrack(position);
       getAnalyticsEvent();
       getActivityTitleForAnalytics();
   }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;
        String name = null;

        // Nothing is added for an invalid position, so no menu header or items appear. A valid row
        // always gets the INFO item when its item exists; the ringtone entry also requires a
        // phone-capable device.
        if (playlist != null) {
            // Only creates a menu item if index is valid
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
                if (item != null) {
                    name = item.title;
                    menu.setHeaderTitle(name);
                    menu.add(AUDIO_CONTEXT_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                if (ringtoneEnabled && isPhoneCapable())
                    menu.add(AUDIO_CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                if (notificationSoundEnabled)
                    menu.add(AUDIO_CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmSoundEnabled)
                    menu.add(AUDIO_CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(AUDIO_CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Private preferences file shared by the shuffle and repeat settings.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Writes the mode to this playlist and to the service's playlist, which may be the same
     * object, and persists it under PLAYLIST_MODE. commit writes synchronously. A toast appears
     * only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Repeat goes through the service's setter rather than its playlist field, then to this
     * playlist and to REPEAT_MODE in preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the previous one.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * False for null and for the last failing URI. Example: with lastBadHtml set to some URI u,
     * asking about u returns false, and onPrepareDialog shows basic info without fetching.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; cancelling
     * runs the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step of a ringtone request when settings cannot be written. Confirming opens the
     * system write-settings page for this package, and its result returns to onActivityResult with
     * code 50. Cancelling drops the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Menu item ids are row positions, so -1 goes straight to super. Handled groups return true;
     * unknown groups fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            final int position = itemId;
            Intent intent;
            switch (item.getGroupId()) {
                // Play and resume both restart playback from the chosen row through playTrack.
                case AUDIO_CONTEXT_GROUP_PLAY:
                case AUDIO_CONTEXT_GROUP_RESUME:
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case AUDIO_CONTEXT_GROUP_PAUSE:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYLIST_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction());
                        serviceIntent.setClass(this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case AUDIO_CONTEXT_GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYLIST_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction());
                        serviceIntent.setClass(Radio252427.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case AUDIO_CONTEXT_GROUP_REMOVE:
                    // On the current track, playback stops first. Either way the cached size for
                    // the row's URI is reset to 0 when the cache service is bound, and the list
                    // redraws if anything changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = PLAYLIST_PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null)
                                audioCacheService.setSize(this.playlist.getUri(position), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(this.playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case AUDIO_CONTEXT_GROUP_DOWNLOAD:
                    // Downloads only downloadable non-live items: directly when the cache service
                    // is bound, otherwise by starting it with a DOWNLOAD intent without autoplay.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri);
                            else {
                                Intent svcIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                svcIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;
                case AUDIO_CONTEXT_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null)
                                audioCacheService.delete(audioItem.uri);
                            else {
                                Intent svcIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;
                case AUDIO_CONTEXT_GROUP_CANCEL:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_GROUP_PLAY_OFFLINE:
                    // Builds a play intent for this row and wraps it in a PendingIntent. The cache
                    // download then fires it once the file is ready. A nested PendingIntent lets
                    // the service reload the playlist from file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep each PendingIntent separate, since intents
                            // that differ only in extras would otherwise match an existing one.
                            int playRequestCode = RequestCodes.next();
                            String title = audioItem.title;

                            Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", PLAYLIST_PLAYER_TYPE);
                            if (playlist != null) {
                                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252427_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                            }

                            // Lets the service reload the playlist if the activity is gone
                            Intent retrievePlaylist = Radio252427_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent retrievePlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), retrievePlaylist, 0);
                            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", retrievePlaylistIntent);

                            PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, serviceIntent, 0);

                            if (playIntent != null) {
                                // Without a bound cache service the download starts by intent with
                                // AUTOPLAY and the play PendingIntent; otherwise startDownload
                                // receives the same PendingIntent.
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                } else {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case AUDIO_CONTEXT_GROUP_INFO:
                    // Stores the item, then shows the progress dialog; onPrepareDialog starts the
                    // actual fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_GROUP_RINGTONE:
                    // Writing settings is checked first; the storage permission step follows
                    // directly or after the settings screen returns.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(RINGTONE_PERMISSION_REQUEST, position);
                        else
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
                    }
                    break;
                case AUDIO_CONTEXT_GROUP_NOTIFICATION:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(NOTIFICATION_PERMISSION_REQUEST, position);
                        else
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                    }
                    break;
                case AUDIO_CONTEXT_GROUP_ALARM:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(ALARM_PERMISSION_REQUEST, position);
                        else
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
                    }
                    break;
                case AUDIO_CONTEXT_GROUP_SHARE:
                    // Shares the row's now-playing text as plain text. If that text were empty,
                    // the app name form would be used instead.
                    if (shareEnabled) {
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Receives fetch results, which may come from a background callback. It clears the task and
     * pending item, then on the handler removes the progress dialog, fills the info fields and
     * shows the info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo info) {
        final StreamStats stats = info instanceof StreamStats ? (StreamStats) info : null;
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shoutcastText = "";
                    // Identity check against the shared empty instance. Example: title "Morning"
                    // with song "Song A" gives "Morning", two line separators, then "Song A".
                    if (stats != null && stats != StreamStats.empty()) {
                        final String nl = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + nl + nl + stats.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        // A status of 0 reads offline, anything else online, followed by one line
                        // each for listeners, peak, maximum and bitrate.
                        shoutcastText =
                            (stats.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
                                    getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl +
                                    getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl +
                                    getString(R.string.metadata_max_listeners, stats.maxListeners) + nl +
                                    getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year come from a file's tags; a stream has none.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Builds the share text. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)".
     * A remote item appends a space and its URI. With no title the URI alone is used, or "" when
     * it is empty. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            result = item.title;
            if (result != null && result.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum)
                            result += ", " + album;
                        if (hasYear)
                            result += ", " + year;
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear)
                            result += ", " + year;
                    } else {
                        if (hasYear)
                            result += year;
                    }
                    result += ")";
                }
                if (item.isRemote()) {
                    if (result.length() > 0)
                        result += " ";
                    result += item.uri;
                }
            }
            else {
                result = item.uri;
                if (result == null || result.length() == 0) {
                    result = "";
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Managed dialogs are built once per id until removeDialog. The info dialog's view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dlg, int button) {
                                        // Both dismiss paths clear showingTrackInfo so the dialog
                                        // is not considered open after recreation.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog getTrackInfoProgressDialog = new ProgressDialog(this);
                getTrackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
                getTrackInfoProgressDialog.setIndeterminate(true);

                // Cancelling during a fetch cancels the task and removes the dialog so the next
                // request builds a fresh one; with no task running, the cancel changes nothing
                // here.
                getTrackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return getTrackInfoProgressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before each showing. The info dialog gets its text, and each optional section (artist,
     * album, year, stream stats, description) has its heading, line and text hidden when empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoArtistHeading != null)
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    if (trackInfoArtistLine != null)
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoArtistHeading != null)
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    if (trackInfoArtistLine != null)
                        trackInfoArtistLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoAlbumHeading != null)
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    if (trackInfoAlbumLine != null)
                        trackInfoAlbumLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoAlbumHeading != null)
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                    if (trackInfoAlbumLine != null)
                        trackInfoAlbumLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoYearHeading != null)
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                    if (trackInfoYearLine != null)
                        trackInfoYearLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoYearHeading != null)
                        trackInfoYearHeading.setVisibility(View.GONE);
                    if (trackInfoYearLine != null)
                        trackInfoYearLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View trackInfoShoutcastrHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoShoutcastrHeading != null)
                        trackInfoShoutcastrHeading.setVisibility(View.VISIBLE);
                    if (trackInfoShoutcastLine != null)
                        trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoShoutcastrHeading != null)
                        trackInfoShoutcastrHeading.setVisibility(View.GONE);
                    if (trackInfoShoutcastLine != null)
                        trackInfoShoutcastLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoDescriptionHeading != null)
                        trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                    if (trackInfoDescriptionLine != null)
                        trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description has been laid out,
                        // restoring the saved offset.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            });
                        }
                    }
                } else {
                    if (trackInfoDescriptionHeading != null)
                        trackInfoDescriptionHeading.setVisibility(View.GONE);
                    if (trackInfoDescriptionLine != null)
                        trackInfoDescriptionLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Showing the progress dialog starts the fetch here, with the task type chosen by item
            // type.
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                // Live streams fetch stream stats unless this URI failed before, in which case
                // basic info is shown at once.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrack = audioItem;
                        StreamInfoTask2.DownloadListener2 infoListener = new StreamInfoTask2.DownloadListener2() {
                            @Override
                            public final void onStreamStats(StreamStats stats) {
                                showTrackInfo(audioItem, stats);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // Only IO and parse errors mark the URI as bad; other error codes
                                // allow a retry next time.
                                if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                    lastBadHtml = uri;
                                }
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                Toast.makeText(Radio252427.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(infoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // Only basic track info for a stream that failed before.
                    showTrackInfo(audioItem, StreamStats.empty());
                    return;
                }
                pendingTrack = audioItem;
                TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo info) {
                        showTrackInfo(audioItem, info);
                    }
                };
                // Assets are read through a file descriptor. Example: folder "audio" and URI
                // "a.mp3" open "audio/a.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(infoListener);
                    trackInfoTask = task;
                    try {
                        String assetPath = audioItem.uri;
                        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                            assetPath = playlist.folder + "/" + assetPath;
                        }
                        AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                        task.execute(new AssetFileDescriptor[]{assetFd});
                    } catch (IOException e) {
                        e.printStackTrace();

                        // If the asset cannot be opened, basic info is still shown, posted so it
                        // runs after this method returns.
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, StreamStats.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other item is probed by URI with StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(infoListener);
                trackInfoTask = task;
                task.execute(new String[]{audioItem.uri});
            } else {
                // No pending item, for example after a cancel, so the progress dialog is removed
                // without fetching.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each tick sets the time label from the blink phase and flips it; started on pause and
     * stopped, with the label forced visible, for every other state.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                int viz = (timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeCurrentView.setVisibility(viz);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving.
        if (playlistExpandable && !Radio252427_PlaylistManager.isSaving(this))
            savePlaylist();

        // Stops background work and UI loops, unbinds the audio service, unregisters the receivers
        // and drops cached views. The lazy lookups then find the views again, and a cleared
        // trackTitleView makes refreshPlaybackUi rewrite the title.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog view
     * when the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is in progress; onCreate treats its presence as info still
        // being shown.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable playlist, reloads after returning: EXPANDED status expands again, SAVED
     * loads from file with the 24-hour limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio252427_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share stays as a toolbar action when shareVisible. The refresh item is kept only when
     * needRefreshAction, and a stored start request runs now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate( R.menu.radio_list_options_menu, menu );

        if ( shareVisible ) {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without the refresh item, refreshMenuItem is null so start requests are only stored.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stores the first fully visible row, with NO_POSITION treated as 0, plus the playlist's
     * player state and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to 0 when none has been saved yet.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Prev and next go to the
     * service only when it plays this playlist; otherwise they just move the local index and
     * redraw. The shuffle indicator flips between SEQUENTIAL and SHUFFLE.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if ( id == R.id.play ) {
                if ( audioService != null ) {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = PLAYLIST_PLAYER_TYPE;

                    Intent serviceIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    int currentIndex = 0;
                    if ( playlist != null )
                        currentIndex = playlist.getCurrentIndex();
                    serviceIntent.putExtra( "com.mivorio.dev542436.app514676.extra.TRACK_INDEX", currentIndex );
                    serviceIntent.putExtra( "com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", PLAYLIST_PLAYER_TYPE );
                    startService( serviceIntent );
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if ( id == R.id.pause ) {
                if ( audioService != null ) {
                    Intent serviceIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( serviceIntent );
                }
            } else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    Intent serviceIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( serviceIntent );
                }
            } else if ( id == R.id.prev ) {
                if ( isPlayingThisPlaylist() ) {
                    Intent serviceIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( serviceIntent );
                } else {
                    if ( playlist != null ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            } else if ( id == R.id.next ) {
                if ( isPlayingThisPlaylist() ) {
                    Intent serviceIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( serviceIntent );
                } else {
                    if ( playlist != null ) {
                        playlist.next( Playlist.AdvanceMode.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if ( id == R.id.indicator_shuffle ) {
                // Toggle shuffle mode
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                else
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            } else if ( id == R.id.indicator_repeat ) {
                // Cycle repeat mode: off, one track, all tracks
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // Example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, ALL_TRACKS
                    // becomes OFF, each change with its toast.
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

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean done = false;
        switch ( item.getItemId() ) {
            // Saves the scroll position before expanding so restoreListPosition can return there
            // once the new list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                done = true;
                break;
            // Only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    Intent serviceIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( serviceIntent );
                }
                done = true;
                break;
            // Prefers the service's current track: its now-playing text unless it is the no-track
            // string, plus the URI of a remote item. Otherwise it uses the playlist's current
            // item. If both are empty it falls back to the app name.
            case R.id.share:
                Intent intent = null;
                String text = "";

                if (audioService != null  && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    // Get current track's URI
                    AudioItem ci = audioService.getCurrentItem();
                    if (ci != null && ci.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += ci.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                done = true;
                break;
            // The shuffle items leave done false, so super also receives them after the mode is
            // set.
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    done = true;
                }
                break;
        }
        return done || super.onOptionsItemSelected(item);
    }
}
