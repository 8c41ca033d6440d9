/*
 * Shows a radio playlist screen, plays its tracks through a bound audio service and keeps the
 * on-screen controls in step with that service. onStart binds the player service and registers
 * local broadcast receivers for player state, ringtone results and playlist manager events, and
 * onStop undoes all of it. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by a separate playlist manager service, whose broadcasts replace
 * the playlist field. Context-menu actions open track info dialogs, share tracks, drive downloads
 * through the audio cache service and set system sounds after a chain of write-settings and
 * storage permission checks. Shuffle and repeat modes are written to shared preferences and copied
 * into both the local playlist and the service's playlist.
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

public class Radio252408 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 marks the accent color as not loaded yet; onCreate fetches it from AppInfo only while it
     * still holds -1, and it is later passed when building the fallback share text.
     */
    int appAccentColor = -1;
    private int toolbarColor;
    /**
     * Start value kept until applyToolbarColor replaces it with the toolbar theme's text color or
     * a color from a toolbar swatch.
     */
    private int toolbarThemeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * These request codes serve two roles: as the requestCode of ActivityCompat.requestPermissions
     * and as the mode carried through setRingtoneWithPermission. Each maps to one RingtoneManager
     * type in onRequestPermissionsResult and setRingtoneWithPermission.
     */
    private final static int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Mode and track index saved across the write-settings screen and the storage permission
     * prompt so the action can resume afterwards. -1 in either field means nothing is pending;
     * every grant, denial, cancel and completion path resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bind already requested
     * so onStart does not bind a second time. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private Playlist playlist;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * True only between cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True while the track info dialog (id 2) is open. It is saved in instance state, and while
     * true, onCreate loads the playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the first track is played once both the service and the playlist are ready; each
     * consumer clears it so it fires once.
     */
    private boolean autoPlayPending;
    /**
     * Whether the playlist's resource arrays must go through the playlist manager. It decides
     * between load or expand and a direct build in onCreate, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean shareMenuVisible = true;
    private View trackInfoView;
    /**
     * Saved vertical scroll of the track info dialog, written in onSaveInstanceState and reapplied
     * by onPrepareDialog; reset to 0 whenever new track info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the content of dialog 2. applyTrackInfo or
     * TrackInfoTaskCompletionTask fill them, and they go through instance state so a recreated
     * dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is set before showDialog(3), read in
     * onPrepareDialog to pick the fetch, and cleared on success, error or cancel. It is saved as a
     * parcelable so a fetch in progress restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch currently running for dialog 3; cancelling dialog 3 or destroying the activity cancels
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live-stream lookup that failed with a parse or IO error. It is written from
     * the completion listener and read in onPrepareDialog, so a repeat request for the same URI
     * shows empty stats without a new lookup.
     */
    volatile String lastBadHtml;
    private TrackInfoLoader cacheTrackInfo;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is set.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it from playlistExpandable,
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * A single Toast is reused so quick repeated mode changes replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent activity can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Flipped by each blinker tick to alternate the time text between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Built during construction on the main thread, so posted runnables run on the main looper;
     * dialog swaps after fetches go through it.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start. -1
     * means none; it is reset to -1 after its one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Last text given to setTrackTitle. It is saved and restored with instance state, and it is
     * compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;


    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries the service in serviceRef; get() may return null, which is why
            // every later use checks audioService for null.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // The controls are refreshed as soon as the service is known, before any playlist
            // hand-off.
            updatePlayerUi();

            // A pause that began before this bind gets no new state change here, so the blinking
            // time text is started directly when the service is paused on this same playlist.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Hand-off rules: an empty or missing service playlist receives ours; a service
            // playing the same playlist makes this screen adopt the service's instance; a service
            // holding a different playlist is left untouched.
            if (playlist != null && audioService != null)
            {
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService == null || playlistFromService.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(playlistFromService))
                    {
                        // After this assignment both sides share one Playlist object, so index
                        // changes the service makes appear here and in the adapter without
                        // copying.
                        playlist = playlistFromService;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                }

                // Auto-play after binding. An explicit track index from the intent wins, otherwise
                // track 0 when autoPlayPending is set. Both flags are cleared so reconnecting
                // never replays. This only runs when a playlist already exists.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is preloaded first, then the service switches to this screen's
            // own cache file; the two calls run in this order on every connect.
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252408_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Cached track info is dropped together with the binding.
            cacheTrackInfo = null;
        }
    };

    /**
     * Null until playerConnection connects and again after onDestroy; every access checks for null
     * or goes through isPlayingPlaylist.
     */
    private AudioService audioService;

    private AudioCacheService audioCacheService;

    // Makes the current time text blink while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Runs on each blinker tick. Blinking starts when the playlist is paused and stops, with
        // the text made visible again, on Preparing, Playing, Stopped and in onStop.
        @Override
        public void run()
        {
            // timeCurrentView is looked up lazily by setCurrentTimeText and nulled nowhere here,
            // but it may still be null before the first time update.
            if (timeCurrentView != null)
            {
                if (blinkState)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Toggled after applying, so each tick shows the opposite of the previous one.
                blinkState = !blinkState;
            }
        }
    });


    /**
     * Turns audio service broadcasts into UI updates: state changes switch buttons and the blink,
     * position updates move the seek bar, and now-playing text and errors go to the title. All are
     * ignored while the service is not playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                // Stop here when we're not playing the shared playlist.
                return;
            }

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlaybackState constant exactly; a
                // missing extra or an unknown name throws instead of reaching the switch.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing: shows the service's now-playing text, turns on the pause button,
                    // stops blinking with the time visible and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (Radio252408.this.blinker != null && timeCurrentView != null)
                        {
                            Radio252408.this.blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped: the seek bar is looked up again because onStop nulls it; progress
                    // resets to 0:00 and the play button returns.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (Radio252408.this.blinker != null && timeCurrentView != null)
                        {
                            Radio252408.this.blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The no_track text is kept so an empty screen still says so, while a
                        // track title or error message is cleared once playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing: updatePlayerUi restarts the one-second progress updater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        if (Radio252408.this.blinker != null && timeCurrentView != null)
                        {
                            Radio252408.this.blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: only the buttons change and the time text starts blinking; the
                    // progress updater stops rescheduling itself because isPlaying is false.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (Radio252408.this.blinker != null)
                        {
                            Radio252408.this.blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so rows can reflect which track is
                // playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0, and TimeFormatter turns it into the time
                    // text; without a seek bar only the text moves.
                    int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is replaced with an empty title when
                // the service is stopped and the current status is something other than no_track.
                // For example, stopped with statusText "Song A" and new text "Song B" gives an
                // empty title.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                // A null message leaves the title as it was.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do.
            }
        }
    }


    /**
     * Reacts to the playlist manager service. LOADED and EXPANDED replace the screen's playlist
     * with the manager's current one, NOT_LOADED falls back to expanding, and an expanding error
     * ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist. A service with no playlist also counts as the same, so it too
                // receives the new object below.
                boolean isPlayingSame = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat and shuffle keep the current list's modes, not the loaded file's, so a
                // stored mode never overrides them.
                Playlist.RepeatMode mode = currentRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // The manager shares its result through this static slot, which expandPlaylist and
                // savePlaylist also write.
                Playlist loadedPlaylist = Radio252408_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    // The sync runs before the view refresh so the current index already points at
                    // the playing track when the adapter redraws.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // The freshly loaded playlist is written back to its JSON file with the
                    // restored modes.
                    savePlaylist();
                }
                else
                {
                    // With no loaded playlist nothing changes, and the service and UI updates
                    // below are skipped.
                    return;
                }

                if (isPlayingSame)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }

                updatePlayerUi();
                // As in onServiceConnected, a pause that already exists is shown by restarting the
                // blink directly.
                if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (Radio252408.this.blinker != null)
                    {
                        Radio252408.this.blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no stored file, the playlist is rebuilt from resources; expandPlaylist also
                // shows refresh progress until EXPANDED or an expanding error arrives.
                expandPlaylist();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as LOADED, except that no save is requested here because the
                // expand intent already asks the manager to save after expanding. Refresh progress
                // is hidden even when the expanded playlist is null.
                boolean isPlayingSame = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode mode = currentRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist expandedPlaylist = Radio252408_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (isPlayingSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A missing status leaves everything as it is; an unknown name makes valueOf
                // throw.
                String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        // Only an expanding failure ends the refresh progress; other error
                        // statuses leave the UI alone.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Polls the service position once a second while it plays. It reposts itself through the seek
     * bar, or through the time view when there is no seek bar, and stops rescheduling as soon as
     * isPlaying turns false. updatePlayerUi starts it, and onStop removes it from the time view.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position; the text then shows 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // The next poll is 1000 ms later; a stopped or paused service ends the
                        // chain here.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class is created first, since the findViewById calls below rely on the layout
        // it sets.
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252408_activity_title);

        // The radio controls layout replaces the music_controls stub; if nothing is inflated, the
        // stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID means the inflated root keeps the id from its own layout instead
            // of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button is looked up once and uses this activity as its listener; onClick
        // dispatches on the view id.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // use a linear layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes never change the RecyclerView's own size, so it can skip re-measuring itself
        // when the adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appAccentColor == -1)
        {
            appAccentColor = AppInfo.getAccentColor(this);
        }

        boolean restoringTrackInfo = false;

        // Restores dialog, status and refresh state after recreation. restoringTrackInfo records
        // that a track-info fetch was in progress, which forces a fresh playlist load below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status goes straight into the title view so the text survives rotation.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play index is taken only on a fresh start, so recreating the activity never
        // replays the requested track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading (for example, started by an earlier instance), its
        // coming broadcast supplies the playlist. Otherwise this instance decides between a
        // manager load and a direct build.
        if (!Radio252408_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252408_track_types, R.array.Radio252408_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Max age passed to the manager: 0 while track info is shown or being restored,
                // otherwise 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAge = (showingTrackInfo || restoringTrackInfo ? 0L : (1 * 24 * 60 * 60 * 1000));
                loadPlaylist(maxAge);
            }
            else
            {
                // Non-expandable playlists are built right away from the four resource arrays.
                // Here playlist and audioService are both still null, so getPlaylistMode yields
                // SEQUENTIAL, and repeat starts OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252408/radio_playlist_57";
                expander = expander.fromResources(this, R.array.Radio252408_track_files, R.array.Radio252408_track_titles, R.array.Radio252408_track_descriptions, R.array.Radio252408_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A fresh start recomputes expandability; after recreation the saved value is kept. An
            // expansion still running shows its progress, deferred if the menu is not built yet.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252408_track_types, R.array.Radio252408_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio252408_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            // The rotation is read once here and stored in displayRotation.
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }


    /**
     * Managed dialogs: 2 shows track details and 3 is the progress shown while they are fetched.
     * Both OK and cancel on dialog 2 clear showingTrackInfo. Cancelling dialog 3 cancels the fetch
     * and removes the dialog so the next showDialog(3) builds it anew and onPrepareDialog starts
     * another fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Without a running task the dialog is only dismissed, and
                        // pendingTrackItem keeps its value.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            // Removing the managed dialog makes the next showDialog(3) go through
                            // onCreateDialog again instead of reusing this instance.
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    /**
     * Puts share in the action bar when shareMenuVisible is set and removes it otherwise. The
     * refresh item stays only when needRefreshAction is set, and a progress request made before
     * the menu existed is replayed now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is cleared when the item is removed, so later show or hide calls touch
        // nothing.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Shuffle items leave result false and so also reach the base class. Repeat items act only
     * with a playlist. Share, refresh, goto and stop always report the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        boolean result = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            // Share text comes from the service's now-playing text plus the URI of a remote track
            // when the service has a current track; otherwise it comes from this playlist's
            // current item. With neither, it falls back to "listening to" the app name.
            case R.id.share:
            {
                String listening = "";

                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        listening = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote())
                    {
                        if (listening.length() > 0)
                        {
                            listening += " ";
                        }
                        listening += track.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem track = playlist.getCurrentItem();
                        listening = buildListeningText(track);
                    }
                }
                if (listening.length() == 0)
                {
                    listening = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(intent);
                result = true;
            }
            break;

            case R.id.refresh:
            {
                // The scroll position is saved before the expansion replaces the list's contents.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }

            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stop goes through startService with the service's own stop action rather
                    // than a direct call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }

        return (result ? true : super.onOptionsItemSelected(item));
    }


    /**
     * Formats "title (artist, album, year)", listing only the non-empty parts and appending the
     * URI for remote tracks, then wraps the result in the listening_to string. For example, title
     * "Song", no artist, album "LP" and year "1999" give "Song (LP, 1999)", plus " u" when the
     * track is remote with URI u. Without a title only the URI is used, and with no track or URI
     * the inner text is empty.
     */
    private String buildListeningText(AudioItem track)
    {
        String listening = "";

        if (track != null && track.title != null && track.title.length() > 0)
        {
            boolean hasArtist = (track.artist != null && track.artist.length() > 0);
            boolean hasAlbum = (track.album != null && track.album.length() > 0);
            boolean hasYear = (track.year != null && track.year.length() > 0);
            listening = track.title;
            if (hasArtist || hasAlbum || hasYear)
            {
                listening += " (";
                if (hasArtist)
                {
                    listening += track.artist;
                    if (hasAlbum)
                    {
                        listening += ", " + track.album;
                    }
                    if (hasYear)
                    {
                        listening += ", " + track.year;
                    }
                }
                else
                {
                    if (hasAlbum)
                    {
                        listening += track.album;
                        if (hasYear)
                        {
                            listening += ", " + track.year;
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            listening += track.year;
                        }
                    }
                }
                listening += ")";
            }
            if (track.isRemote())
            {
                if (listening.length() > 0)
                {
                    listening += " ";
                }
                listening += track.uri;
            }
        }
        else
        {
            if (track != null)
            {
                if (track.uri != null && track.uri.length() > 0)
                {
                    listening = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, listening);
    }


    /**
     * For dialog 2, fills the view from the trackInfo fields, showing or hiding each section's
     * heading, divider and text as a unit. For dialog 3, starts the fetch chosen by
     * pendingTrackItem's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty or missing title falls back to the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                 ? trackInfoTitle
                                 : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description each follow the same pattern:
                // a non-empty value shows all three views of its section, and an empty one hides
                // all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out; it
                        // is restored only when a description is present.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Picks the fetch for dialog 3. A live stream uses StreamInfoTask2 unless its URI last
            // failed, in which case empty stats are shown at once. An asset uses AssetInfoTask on
            // an opened file descriptor. Anything else uses StreamInfoTask.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null)
            {
                if (trackItem.type.isLiveStream())
                {
                    // With lastBadHtml "u1", a request for "u1" returns false and shows empty
                    // stats without a lookup, while "u2" starts a new lookup.
                    if (isNewBadHtml(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;
                        StreamInfoTaskCompletionTask completionTask = new StreamInfoTaskCompletionTask(this, trackItem);
                        StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(completionTask);
                        pendingTask = streamInfoTask2;
                        streamInfoTask2.execute(trackItem.uri);
                    }
                    else
                    {
                        final StreamStats stats = StreamStats.empty();
                        showTrackInfo(trackItem, stats);
                    }
                }
                else
                {
                    pendingTrackItem = trackItem;
                    TrackInfoTaskCompletionTask completionTask = new TrackInfoTaskCompletionTask(this, trackItem);
                    if (trackItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(completionTask);
                        pendingTask = task;
                        try
                        {
                            String uriString = trackItem.uri;
                            String folderString = playlist != null ? playlist.folder : null;
                            // With folder "radio" and URI "a.mp3" the asset path is "radio/a.mp3";
                            // a null or empty folder leaves the URI unchanged.
                            if (folderString != null && !"".equals(folderString))
                            {
                                uriString = folderString + "/" + uriString;
                            }
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor; the catch below then shows dialog 2 with only the title
                            // and description.
                            AssetFileDescriptor afd = getAssets().openFd(uriString);
                            AssetFileDescriptor[] afds = {afd};
                            task.execute(afds);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            // Posting delays the dialog swap until onPrepareDialog has returned.
                            if (handler != null)
                            {
                                final AudioItem errorTrackItem = trackItem;
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        StreamStats emptyStats = StreamStats.empty();
                                        applyTrackInfo(errorTrackItem, emptyStats);
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask shoutcastTask = new StreamInfoTask(completionTask);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(trackItem.uri);
                    }
                }
            }
            else
            {
                // With nothing to fetch, the progress dialog is removed on the next pass of the
                // main loop.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }


    /**
     * Clears the pending fetch state at once, then on the main thread swaps the progress dialog
     * for the details dialog with the scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamStats stats)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    applyTrackInfo(trackItem, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }


    /**
     * Real stats put the stream's song title under the track title and build a multi-line
     * stream-status section. Null stats, or the object StreamStats.empty() returns, leave only the
     * title and description. Artist, album and year are always emptied.
     */
    private void applyTrackInfo(AudioItem trackItem, StreamStats stats)
    {
        // Set the fields.
        String status = "";
        // The empty-stats check compares by reference with the object StreamStats.empty() returns.
        if (stats != null && stats != StreamStats.empty())
        {
            String eol = System.getProperty("line.separator");
            // Track "Radio X" with song "Tune" becomes "Radio X", two platform line separators,
            // then "Tune"; an empty song title leaves "Radio X".
            trackInfoTitle = (stats.getSongTitle().length() > 0 ? trackItem.title + eol + eol + stats.getSongTitle() : trackItem.title);
            // Any non-zero status counts as online. The listener, peak, max and bitrate lines
            // follow, with no separator after the last.
            status = getString((stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + eol;
            status += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol;
            status += getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol;
            status += getString(R.string.metadata_max_listeners, stats.maxListeners) + eol;
            status += getString(R.string.metadata_bitrate, stats.bitrate);
        }
        else
        {
            trackInfoTitle = trackItem.title;
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }


    /**
     * True when uri is non-null and differs from lastBadHtml; null always gives false.
     */
    private boolean isNewBadHtml(String uri)
    {
        // With lastBadHtml null, any non-null URI returns true.
        return (uri != null && !uri.equals(lastBadHtml));
    }


    /**
     * Request codes are the PERMISSION_REQUEST_* modes. pendingTrackIndex holds the track index
     * saved before the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // Only the first result is checked, because each request asks for the single
                // storage permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending mode and index are cleared whatever the outcome, including codes passed to
        // the base class.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }


    /**
     * The item id carries the track index and the group id the action. Groups 1 to 3 set system
     * sounds, 4 shares, 6 shows track info, 11 to 13 start, queue or cancel downloads, 14 to 17
     * play, pause or stop, 18 resets the cached size and 19 deletes the cached copy.
     * onCreateItemContextMenu here adds only groups 1, 2, 3, 4 and 6.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int menuItemIndex = item.getItemId();
        // An id of -1 carries no track index, so the base class handles it.
        if (menuItemIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        boolean result = true;

        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneAllowed)
                {
                    // Setting a sound needs write-settings access first; without it, the system
                    // settings screen is opened and onActivityResult resumes the action. The
                    // storage permission is checked next, in setRingtoneWithPermission.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(PERMISSION_REQUEST_SET_RINGTONE, menuItemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, menuItemIndex);
                    }
                }
                break;

            case 2:
                if (notificationSoundAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, menuItemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, menuItemIndex);
                    }
                }
                break;

            case 3:
                if (alarmSoundAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(PERMISSION_REQUEST_SET_ALARM, menuItemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, menuItemIndex);
                    }
                }
                break;

            case 4:
                if (shareAllowed)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        // A missing item shows an error toast, and a missing playlist shows a
                        // different one; neither sends a share intent.
                        AudioItem track = playlist.getItem(menuItemIndex);
                        if (track != null)
                        {
                            String listening = buildListeningText(track);
                            if (listening.length() == 0)
                            {
                                listening = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listening);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(menuItemIndex);
                    if (track != null)
                    {
                        pendingTrackItem = track;
                        // onPrepareDialog(3) reads pendingTrackItem to start the fetch, so it must
                        // be set before this call.
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(menuItemIndex);
                    // Only downloadable tracks that are not live streams can be fetched into the
                    // cache.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // The play and load PendingIntents each get their own request code, so
                        // creating one never matches or replaces the other.
                        int pendingIntentId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        // The play intent carries the track index, player type 3, playlist id,
                        // manager prefix, optional title and a PendingIntent that reloads the
                        // playlist file. It is handed to the cache service as the autoplay intent.
                        Intent internalPlayIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                        internalPlayIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", menuItemIndex);
                        internalPlayIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            internalPlayIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        internalPlayIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252408_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            internalPlayIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio252408_PlaylistManager.createLoadIntent(this, "Radio252408_playlist.json");
                        internalPlayIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent internalPlayPendingIntent = PendingIntent.getService(this, pendingIntentId, internalPlayIntent, 0);
                        if (internalPlayPendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same
                            // download is sent as a DOWNLOAD intent carrying the autoplay
                            // PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(track.uri, false, true, internalPlayPendingIntent);
                            }
                            else
                            {
                                final Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", internalPlayPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(menuItemIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // Queue only: a bound service is called directly, otherwise a DOWNLOAD
                        // intent is sent with AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(track.uri);
                        }
                        else
                        {
                            final Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(menuItemIndex);
                    if (track != null)
                    {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(menuItemIndex);

                getEventName();
                getActivityTitleForAnalytics();

                break;

            case 16:
                if (audioService != null)
                {
                    // Pause and stop act only when the selected row is the current track of the
                    // playlist the service holds.
                    boolean isCorrect = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex));
                    if (isCorrect)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null)
                {
                    boolean isCorrect = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex));
                    if (isCorrect)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean isPlayingSelection = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex));
                    boolean changed = false;

                    // When the selected track is playing here, playback stops before the size is
                    // reset to 0. Otherwise the size is reset only when the cache service is
                    // bound, and the list redraws only if something changed.
                    if (isPlayingSelection)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setSize(playlist.getUri(menuItemIndex), 0);
                        }
                        changed = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setSize(playlist.getUri(menuItemIndex), 0);
                            changed = true;
                        }
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(menuItemIndex);
                    if (track != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(track.uri);
                        }
                        else
                        {
                            final Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                result = super.onContextItemSelected(item);
        }

        return result;
    }


    /**
     * Builds the long-press menu for a valid index: the header shows the track title and an info
     * entry when the item exists. The ringtone entry also requires telephony, and each other entry
     * requires its allowed flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem track = playlist.getItem(index);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhone())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }


    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position, player state and current track are stored on every pause, so they
        // survive the process being killed while in the background.
        savePlaylistState();

        configChanging = false;
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }


    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();

    }


    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
        if (pendingTrackItem != null)
        {
            // A fetch in progress is saved so onCreate can restore it; the key is written only
            // when a fetch exists.
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll value is read from the live view only while dialog 2 is open; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists, a stored EXPANDED status triggers a new expansion and skips
        // the load, while SAVED reloads the file with a max age of 86,400,000 ms, the same one day
        // used in onCreate.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio252408_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The two flags keep onStart from binding a second time while a bind is already pending or
        // connected.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 3 travel with the bind intent.
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent; onStop unregisters it and sets
        // it back to null, so start and stop stay paired.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date with a service that may already be bound.
        updatePlayerUi();
    }


    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving, so two saves of the file never
        // overlap from here.
        if (playlistExpandable && !Radio252408_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (blinker != null)
        {
            blinker.stop();
        }

        // Unbinding happens only after a completed connection; a bind still pending leaves
        // serviceBinding set.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null)
        {
            // Only callbacks posted to the time view are removed; the updater's own posts go
            // through the seek bar when one exists.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Dropping the cached views makes the next update look them up again. Because
        // trackTitleView is null, the next updatePlayerUi also resets the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses refresh progress and clears any deferred progress request.
        hideRefreshAction();
    }


    @Override
    protected boolean isParentReachable()
    {
        boolean result = activityHelper.isReachable(this, "material");
        return result;
    }


    @Override
    public void onDestroy()
    {
        // Any fetch still running is cancelled and the service reference dropped before the base
        // class tears down.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        Intent intent;

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play first gives the service this playlist, then starts the current index;
                // getCurrentIndex may return -1 when nothing is selected, and it is sent as is,
                // while a null playlist sends 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // While the service plays this playlist, previous and next go to the service;
            // otherwise only the local current index moves and the list redraws.
            if (isPlayingPlaylist())
            {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between the two modes and shows a toast for the new one.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
            // playlist or mode starts from OFF.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
            switch (mode)
            {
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


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Radio252408_activity_title);
        return title;
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed type label used for analytics.
        return "Radio";
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException. setRingtone passes only those three types.
     */
    private String getRingtoneTypeName(int type)
    {
        int msgId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                msgId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msgId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                msgId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(msgId);
    }


    /**
     * Reconciles the cache service's entries for this playlist with files on disk and with the
     * player's state, returning whether anything changed. onPostExecute then redraws the list. The
     * activity field must be set before execute, because doInBackground dereferences it straight
     * away.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Radio252408 activity;


        @Override
        protected final Object doInBackground(Object[] paramsArray)
        {
            boolean anyChanges = false;

            // Work happens only when both the playlist and the cache service exist; otherwise the
            // result is false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                // With a player bound, entries are also matched against the playing track; without
                // one, only the file checks in the else branch run.
                if (activity.audioService != null)
                {
                    boolean isPlaylistToPlay = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isPlaylistToPlay is false, which
                    // alone keeps the current-track branch below from running for any row.
                    AudioItem currentTrackItem = (isPlaylistToPlay ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // Cancellation is checked before each track, so a cancel from onStop ends
                        // the loop between items.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String id = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameAs(currentTrackItem);
                            if (activity.audioCacheService.hasEntry(id))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);
                                // Cached entries survive only while caching is enabled and their
                                // file exists. With caching disabled they are always marked as
                                // not cached.
                                if (cacheItem.cached)
                                {
                                    // Drop the entry unless its file still exists.
                                    boolean deleteItem = true;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists())
                                        {
                                            deleteItem = false;
                                        }
                                    }
                                    if (deleteItem)
                                    {
                                        activity.audioCacheService.setFlag(id, false);
                                        anyChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Make sure the downloaded file exists.
                                    boolean fileExists = false;
                                    // With caching disabled the file is never checked, so
                                    // every DOWNLOADED entry falls back to NONE. This branch
                                    // always reports a change.
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setFlag(id, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(id, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // An auto-download setting starts queued downloads, but only for
                                // downloadable tracks that are not live streams.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING entry that is not this playlist's
                                    // current track is demoted to STOPPED.
                                    if (!isPlaylistToPlay || !isCurrentTrack)
                                    {
                                        activity.audioCacheService.setState(id, CacheItem.CacheState.STOPPED);
                                        anyChanges = true;
                                    }
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isPlaylistToPlay && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(id, CacheItem.CacheState.STREAMING);
                                        anyChanges = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(id, CacheItem.CacheState.PLAYING);
                                        anyChanges = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(id, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String id = trackItem.uri;
                            if (activity.audioCacheService.hasEntry(id))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);
                                if (cacheItem.cached)
                                {
                                    // Drop the entry unless its file still exists.
                                    boolean deleteItem = true;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists())
                                        {
                                            deleteItem = false;
                                        }
                                    }
                                    if (deleteItem)
                                    {
                                        activity.audioCacheService.setFlag(id, false);
                                        anyChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Make sure the downloaded file exists.
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setFlag(id, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(id, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return anyChanges;
        }


        @Override
        protected final void onCancelled()
        {
        }


        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is always a Boolean from doInBackground. A redraw happens only when the
            // task was not cancelled, something changed and the list still exists.
            boolean anyChanges = (Boolean)result;
            if (!isCancelled() && anyChanges && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before API 23 (M), write-settings access is granted at install, so the check always
        // passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }


    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    private boolean isPhone()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true also when no TelephonyManager is available; false only for PHONE_TYPE_NONE.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener receives both OK and Cancel and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Stores the mode and index, then asks the user to open the system write-settings screen for
     * this package. onActivityResult resumes with request code 50. Declining, cancelling or any
     * other button clears the pending values.
     */
    private void requestWriteSettingsPermission(final int mode, int menuItemIndex)
    {
        pendingPermissionRequest = mode;
        pendingTrackIndex = menuItemIndex;

        String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(text, listener, cancelListener);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After returning from the write-settings screen, access is checked again. A granted
        // request resumes with the saved mode and index; a refusal clears them.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Second permission step: storage write access is required before any sound is set. If it is
     * missing, a rationale dialog or a direct request is shown, and onRequestPermissionsResult
     * finishes the job. If it is granted, the sound is set now and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int mode, int menuItemIndex)
    {
        pendingPermissionRequest = mode;
        pendingTrackIndex = menuItemIndex;

        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED)
        {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale)
            {
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest equals mode here because it was set at
                                // the top of this method, so the result arrives under the matching
                                // case.
                                ActivityCompat.requestPermissions(Radio252408.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(text, listener, cancelListener);
            }
            else
            {
                String[] permArray = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permArray, mode);
            }
            // Nothing more happens until the permission result comes back.
            return;
        }

        switch (mode)
        {
            case PERMISSION_REQUEST_SET_RINGTONE:
                setRingtone(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                setRingtone(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_SET_ALARM:
                setRingtone(menuItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                // Do nothing.
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Sets the track as the given system sound through SetRingtoneService. Storage must be
     * mounted, the index valid, the track not a live stream, and a ringtone needs telephony. Each
     * failed check shows its own toast instead.
     */
    private void setRingtone(int menuItemIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem trackItem = (playlist.isValidIndex(menuItemIndex) ? playlist.getItem(menuItemIndex) : null);
                if (trackItem != null)
                {
                    if (trackItem.type.isLiveStream())
                    {
                        // Live streams can't be used as sounds.
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", trackItem);
                            // The playlist folder goes with the item so the service can locate
                            // asset tracks the same way onPrepareDialog does.
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Asks the manager service to load the playlist JSON file; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.action.LOAD", null, this, Radio252408_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252408_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    /**
     * Rebuilds the playlist from the resource arrays through the manager service, which saves the
     * result afterwards. The manager's current playlist is seeded with a fresh expander build
     * before the service starts, and the resource ids travel as extras. Refresh progress shows
     * until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252408_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252408/radio_playlist_57";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio252408_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252408_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252408_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252408_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252408_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252408_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }


    /**
     * The playlist goes to the manager through its static current-playlist slot, set before the
     * SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252408.PlaylistManager.action.SAVE", null, this, Radio252408_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252408_playlist.json");
        Radio252408_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll. The pending auto-play runs when the service is stopped, or paused on a different
     * playlist; a playing service or a pause on this same playlist is left alone.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252408);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCorrect = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused())
                {
                    if (!isCorrect)
                    {
                        playTrack(autoPlayTrack);
                    }
                }
                // The intent's track index is consumed even when playback was not started.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isCorrect = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    playTrack(0);
                }
                else if (audioService.isPaused())
                {
                    if (!isCorrect)
                    {
                        playTrack(0);
                    }
                }
            }
            // Cleared whenever both the playlist and the service exist, played or not.
            autoPlayPending = false;
        }
    }


    /**
     * When the service holds the same playlist, moves pl's current index onto the track the
     * service is playing and copies the player state, then hands pl to the service. A service
     * holding an unrelated playlist is left untouched and pl is not handed over.
     */
    private void syncPlaylistWithService(Playlist pl)
    {
        if (audioService != null && pl != null)
        {
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null)
            {
                Playlist.prepare();
                // Callers pass the playlist field itself, so this compares the service's instance
                // with pl.
                if (!playlistFromService.equals(playlist))
                {
                    if (playlistFromService.isSamePlaylist(pl))
                    {
                        int position = playlistFromService.getCurrentIndex();
                        // The service's index is trusted only when it points at the item actually
                        // playing; otherwise pl is searched by item, then by URI. For example, a
                        // track with URI U at index 3 in the service copy and at 5 in pl gives
                        // index 5.
                        if (position == -1 || !AudioItem.areSame(playlistFromService.getItem(position), audioService.getCurrentItem()))
                        {
                            position = -1;
                            AudioItem oldPlayingTrack = audioService.getCurrentItem();
                            if (oldPlayingTrack != null)
                            {
                                position = pl.indexOf(oldPlayingTrack);
                                if (position == -1)
                                {
                                    position = pl.indexOfUri(oldPlayingTrack.uri);
                                }
                            }
                        }
                        // A -1 or out-of-range result leaves pl's current index as it was.
                        if (pl.isValidIndex(position))
                        {
                            pl.setCurrentIndex(position);
                        }
                    }
                    else
                    {
                        return;
                    }
                }
                pl.playerState = audioService.getState();
            }

            audioService.setPlaylist(pl);
            audioService.playerType = 3;
        }
    }


    /**
     * Sets the local index, then, when the adapter has that item and the service exists, gives the
     * service the playlist and starts that index. Without the adapter item or the service, only
     * the local index changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (trackItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the title view makes the next updatePlayerUi refresh the title from the
            // service.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                // When not yet bound, the same play intent is also used to bind, so the controls
                // update in onServiceConnected.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }


    private void setTrackTitle(String text)
    {
        // statusText is recorded even when the view is missing, so saved state still holds the
        // latest text.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }


    private void setCurrentTimeText(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }


    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is created lazily and reused, so each new message replaces the one on
            // screen.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Applies the shuffle mode to both the local playlist and the service's playlist and persists
     * it under PLAYLIST_MODE with a synchronous commit. A toast is shown only for a non-empty
     * message, as from the shuffle button.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }


    /**
     * The repeat mode goes to the service through its setter, to the local playlist, and to
     * preferences under REPEAT_MODE; the menu items pass no message, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }


    /**
     * Exactly one of play and pause is visible: pause while this playlist plays, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing)
        {
            // Only show the Pause button while this playlist is the one playing.
            playing = isPlayingPlaylist();
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private static String getEventName()
    {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }


    private SharedPreferences getPrefs()
    {
        // Mode preferences live in this named file, separate from the activity-private preferences
        // used for the scroll and player state.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }


    /**
     * Precedence: the local playlist's mode, then the service's, then SEQUENTIAL. A local playlist
     * with a null mode returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    private Playlist.RepeatMode currentRepeatMode()
    {
        // OFF when there is no playlist or no mode set.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }


    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // 0 is used when no position was ever saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }


    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, which is stored as 0. With a playlist, its player
            // state name and current index are saved too, so playerState must not be null here.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    private boolean isPlayingPlaylist()
    {
        // The check that gates most control updates: the service must hold the same playlist as
        // this screen.
        boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }


    @Override
    protected void onUserLeaveHint()
    {
        
    }


    /**
     * -1 takes the text color from the toolbar theme; any other value is used as is. The accent is
     * then derived from the themed context with that color as fallback, and the play, pause and
     * stop icons and the title and time texts are tinted. With -1 and no toolbar theme,
     * toolbarThemeColor keeps its previous value.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                toolbarThemeColor = ThemeUtils.getTextColor(themedContext);
            }
        }
        else
        {
            // Always use the specific color we're being given.
            toolbarThemeColor = color;
        }

        accentColor = toolbarThemeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            accentColor = ThemeUtils.getAccentColor(themedContext, toolbarThemeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(toolbarThemeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(toolbarThemeColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }


    @Override
    protected void onToolbarSwatchReady(int mutedColor, int textColor)
    {
        // -1 means the swatch gave no muted color, so the controls background is left unchanged.
        if (mutedColor != -1)
        {
            toolbarColor = mutedColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }


    private void showRefreshAction()
    {
        // Without the menu yet, the request is deferred through startProgressPending, which
        // onCreateOptionsMenu replays.
        if (refreshMenuItem != null)
        {
            // Show the progress action view.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else
        {
            // We can't access the menu yet.
            startProgressPending = true;
        }
    }


    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            // Clear the progress action view.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred flag is also cleared so a later menu build does not reopen the progress
        // view.
        startProgressPending = false;
    }


    /**
     * Acts only while the service plays this playlist. The title is set from the service only when
     * the title view has not been looked up since the last reset. The time text is updated and the
     * one-second poll restarted while playing, and the buttons follow isPlaying.
     */
    private void updatePlayerUi()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing before posting keeps a single pending poll even when this runs many
                    // times in a row.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Live-stream statistics of the track-info lookup. Only ERROR_PARSE and ERROR_IO keep the URL
     * in lastBadHtml; every failure closes the progress dialog with a message.
     */
    static final class StreamInfoTaskCompletionTask implements StreamInfoTask2.DownloadListener2 {
        /**
         * A strong reference to the activity is held for the length of the lookup.
         */
        final Radio252408 activity;
        final AudioItem item;

        StreamInfoTaskCompletionTask(Radio252408 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onError(String uri, int errorCode) {
            if ((errorCode == StreamInfoTask2.ERROR_PARSE) || (errorCode == StreamInfoTask2.ERROR_IO))
                this.activity.lastBadHtml = uri;
            this.activity.pendingTask = null;
            this.activity.pendingTrackItem = null;
            // The progress dialog is removed and a toast shown for every error code.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        @Override
        public final void onStreamStats(StreamStats streamStats) {
            // showTrackInfo posts the dialog change to the activity's handler, so it runs on the
            // main thread.
            this.activity.showTrackInfo(this.item, streamStats);
        }
    }

    /**
     * Tags of an asset or file: dialog 3 is removed before dialog 2 is shown with the loaded
     * details.
     */
    static final class TrackInfoTaskCompletionTask implements TrackInfoListener {
        final Radio252408 activity;
        final AudioItem item;

        TrackInfoTaskCompletionTask(Radio252408 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog goes first; the fields are then filled and dialog 2 shown.
            this.activity.removeDialog(3);
            this.activity.pendingTask = null;
            this.activity.pendingTrackItem = null;
            this.activity.trackInfoTitle = this.item.title;
            // A null result clears artist, album and year; the stream status is always emptied, so
            // that section stays hidden for non-stream tracks.
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            }
            else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }
}
