/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * sending it play, pause, stop, previous and next intents and mirroring its state from local
 * broadcasts. The playlist is built from string-array resources in onCreate, or, when
 * Playlist.isExpandable says so, loaded or expanded by Radio252348_PlaylistManager, whose
 * broadcasts swap in the new list and rebuild the adapter. onStart binds the service and registers
 * three receivers; onStop saves the playlist, unbinds and unregisters them. Track context menus
 * offer info dialogs filled by background tasks, sharing, cache commands, and ringtone or alarm
 * setting behind permission checks.
 */
package com.mivorio.dev542436.app514676;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Implements the transport-button click listener and the adapter's item-click and context-menu
 * callbacks, which is why updatePlaylistView constructs the adapter with this activity in each
 * listener role.
 */
public class Radio252348 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not read yet; onCreate then fills it from AppInfo.getAccentColor, and the share
     * commands pass it to AppInfo.getAppName for their fallback text.
     */
    int accentColor = -1;

    /**
     * Request to play track 0 once both the playlist and the service are ready; onServiceConnected
     * and updatePlaylistView check it only after a pending track index, and clear it once they
     * have checked it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the adapter shows. onServiceConnected replaces it with the service's own object
     * when isSamePlaylist matches, after which index and mode changes made here are made on the
     * service's list as well.
     */
    private Playlist playlist;
    /**
     * Item whose details the progress dialog (id 3) is fetching. It must be set before
     * showDialog(3), because onPrepareDialog reads it to start the task; it is cleared when the
     * task reports, fails or is cancelled, and it survives recreation through the saved instance
     * state.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Null until playerServiceConnection connects and again after onDestroy; onServiceDisconnected
     * leaves it set and clears only serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when onStart calls bindService and cleared in onStop, so onStart does not issue a second
     * bind while the first connection is still pending.
     */
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set only when cacheServiceConnection connects. The download and delete commands use it
     * directly when present and otherwise fall back to start-service intents to AudioCacheService;
     * cancelling a download has no such fallback.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be open. Saved in instance state; a true value
     * after recreation can make onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Values shown by the track info dialog, written by showTrackInfo and kept across recreation
     * in the saved instance state; a null or empty artist, album, year, stream-stats or
     * description value hides that section.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Scroll offset of the dialog's ScrollView: set to 0 for each newly fetched dialog, saved in
     * onSaveInstanceState, and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running fetch started for dialog 3; cancelling the progress dialog or destroying the
     * activity cancels it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when Playlist.isExpandable reports that the track resources need the playlist manager.
     * It decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitleText, kept even when the view is missing. It is saved
     * across recreation, and the audio receiver compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Visibility to apply on the next blink tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Records a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu starts the animation when it sees it, and the flag is saved in instance
     * state.
     */
    private boolean startProgressWhenReady;

    /**
     * URI of the last live stream whose stats fetch failed with an IO or parse error. The info
     * dialog does not fetch that URI again but shows empty stats; a different non-null URI is
     * fetched normally.
     */
    volatile String lastBadHtml;

    /**
     * Whether the options menu keeps its refresh item; it is only ever set from the expandable
     * state of the playlist or restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item while the menu shows it, else null; starting and stopping the refresh
     * animation act on it only when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private TrackInfoLoader trackInfoLoader;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Primary palette color from onToolbarSwatchReady, also used as the background of the player
     * controls.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop icons and the title and time text; applyThemeColors
     * replaces the initial value.
     */
    private int controlColor = -536870913;
    /**
     * Derived from controlColor by applyThemeColors, using the toolbar theme's accent when that
     * theme resolves.
     */
    private int secondaryControlColor = -536870913;

    // Context menu commands that are offered for each track.
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Unlike the per-track flags above, this one governs the toolbar share action: when false,
     * onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Command (1 ringtone, 2 notification sound, 3 alarm) and track index carried across the
     * write-settings screen and the storage permission request; -1 in either means nothing is
     * pending, and each refusal or completion of those flows resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Created with the activity on the main thread, so its posts run on the main looper; task
     * callbacks use it to dismiss and show dialogs from there.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Index from the AutoPlayTrack intent extra on first creation, -1 when none; it is played once
     * the service connects or the playlist view is built, then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's, refreshes the controls, and then acts on any pending auto-play request.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service through serviceRef; the checks below tolerate get()
            // returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service on this playlist restarts the blinking elapsed time, which onStop
            // had stopped.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                // If the service already holds a non-empty list that isSamePlaylist matches, the
                // activity adopts that object and hands it to the adapter, so both show the
                // service's current index. If the service's list is null or empty, the activity's
                // list is handed over instead. If the service holds a different non-empty list,
                // each keeps its own.
                if (currentList != null && currentList.size() != 0) {
                    if (playlist.isSamePlaylist(currentList)) {
                        playlist = currentList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                }
                else {
                    // Give the service this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A specific track from the launching intent wins over pendingAutoPlay; the return
                // keeps track 0 from being started as well. Both requests need the playlist, so
                // while it is still loading updatePlaylistView handles them later.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service is given two file names in a fixed order: preload with the general
            // cache file, then switchTo with this activity's own file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252348_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    // Toggles the elapsed time display while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Each run flips the state: with blinkVisible false the first tick hides the time
                // and sets it true, so the second tick shows it again.
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service's position and reposts itself every 1000
     * ms while isPlaying is true, so the loop ends by itself once playback stops or pauses.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position, which is shown as 0:00;
                    // any other value goes through TimeFormatter.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /*** General Activity Methods ***/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set when a track info fetch was in progress before recreation; together with
        // showingTrackInfo it makes the playlist load below use a maximum age of 0.
        boolean haveTrackInfoData = false;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio252348_activity_title);

        // Add the media controls where our layout includes a placeholder.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // Inflating replaces the stub with radio_controls; View.NO_ID lets the inflated root keep
        // the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Hook up the playback controls.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout set in setContentView must contain R.id.recycler, since it is used without a
        // null check; setHasFixedSize lets the RecyclerView skip resizing itself when adapter
        // contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Restores what onSaveInstanceState wrote; each key here must match the one written there,
        // including LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                haveTrackInfoData = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the status line shown before recreation; this also sets statusText again
            // through setTrackTitleText.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for a track to play automatically.
        Intent intent = getIntent();
        // Auto-play is read only on first creation, so a rotation does not replay the requested
        // track; -1 means none.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is loading or expanding, no second request is made; the playlist
        // arrives later through PlaylistManagerReceiver.
        if (!Radio252348_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252348_track_types, R.array.Radio252348_track_files);
            if (playlistExpandable) {
                // The maximum age for the load below is 0 when a track info dialog was showing or
                // being fetched, and 86,400,000 ms (one day) otherwise.
                needRefreshAction = true;
                // Start the service to load the playlist. We'll create the list UI when we receive its broadcast.
                loadPlaylist(showingTrackInfo || haveTrackInfoData ? 0L : 86400000L);
            }
            else {
                // The service isn't required. We'll build the playlist ourselves.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // On a fresh instance playlist and audioService are still null here, so
                // getPlaylistMode yields SEQUENTIAL; the repeat mode starts OFF. fromResources
                // returns the expander to keep using, hence the reassignment.
                expander.name = "Radio252348/radio_playlist_9";
                expander = expander.fromResources(this, R.array.Radio252348_track_files, R.array.Radio252348_track_titles,
                        R.array.Radio252348_track_descriptions, R.array.Radio252348_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Build the playlist UI.
                updatePlaylistView();
            }
        }
        else {
            // On first creation the expandable flag is computed here; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252348_track_types, R.array.Radio252348_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If expansion is under way the refresh spinner is requested now; with no menu yet,
            // startRefreshAnimation only records the request.
            if (Radio252348_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Save the initial display orientation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the control color from the toolbar theme;
        // onToolbarSwatchReady later calls it again with the palette text color.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start, since serviceBinding stays true until onStop.
        // BIND_AUTO_CREATE creates the service if it is not running, and the player-type extra
        // travels on the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so each start/stop cycle registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Does nothing until the service is bound and on this playlist; onServiceConnected calls
        // it again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written back through the manager on each stop, unless the
        // manager is already saving or expanding.
        if (playlistExpandable &&
                !Radio252348_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToManager();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        stopBlinking();

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the one-second elapsed-time loop.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(positionUpdater);
        }
        // Clearing trackTitleView makes the next refreshPlaybackUi reload the now-playing text,
        // because it sets the title only while this field is null.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears startProgressWhenReady.
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists depend on the manager: an EXPANDED status re-runs expansion,
        // and a SAVED status reloads the saved file with a one-day maximum age. Other statuses
        // leave the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252348_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromManager();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remembers the first fully visible row so restoreScrollPosition can return to it.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. The result code is ignored because canWriteSettings checks the actual grant; on
        // success the stored command resumes with its storage permission check, otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneOrRequestPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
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
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The storage permission request codes are the command codes 1 to 3, so each maps to its
        // RingtoneManager type here. A denied or empty result does nothing, and the pending
        // command is cleared in every case, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending fetch item is saved so a recreated activity knows a fetch was in progress;
        // onCreate restores it under the same key.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise no offset
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Save the current scroll position.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252348_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * -1 means no palette color was found, so the controls background is left unchanged; the text
     * color is passed on regardless, and -1 there makes applyThemeColors read the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int palettePrimaryColor, int textToolbar) {
        if (palettePrimaryColor != -1) {
            toolbarColor = palettePrimaryColor;
            // Use the toolbar color for the player controls too.
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textToolbar);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /*** Menu Methods ***/

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the share item is forced to appear as an action button with the share
        // icon; with it off, the item is removed from the inflated menu.
        if (shareMenuEnabled) {
            // Show the share item as an action button.
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only when needRefreshAction is set, and a
        // refresh started before the menu existed is shown now. Otherwise the item is removed and
        // refreshMenuItem cleared, so the animation calls only toggle startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here set bHandled; the rest fall through to the base class.
        boolean bHandled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                bHandled = true;
                break;
            // Repeat changes from the menu pass a null message, so no toast is shown; they count
            // as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bHandled = true;
                }
                break;
            // Shuffle changes run regardless of state but leave bHandled false, so the base class
            // also receives the item.
            case R.id.shuffle_mode_on:
                if (true) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                }
                bHandled = false;
                break;
            case R.id.shuffle_mode_off:
                if (true) {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                }
                bHandled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bHandled = true;
                break;
            case R.id.share:
                // Text is chosen in order: the service's now-playing text plus the URI of a remote
                // current item, then the label of the playlist's current item, then a fallback
                // naming the app. For example, a service showing "Song" on a remote item gives the
                // listening_to text for "Song", a space, and the item's URI.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        // Share the Now Playing text, but exclude the meaningless default value.
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // The player isn't running but we do have an active playlist.
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = formatTrackLabel(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                bHandled = true;
                break;
            // The scroll position is saved first so restoreScrollPosition can return to it when
            // the expanded list is shown.
            case R.id.refresh:
                saveScrollPosition();
                refreshPlaylistFromManager();
                getEventName();
                getActivityTitleForAnalytics();
                bHandled = true;
                break;
            default:
                break;
        }
        return bHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 2 is the track info dialog and id 3 the indeterminate progress shown while its
        // data is fetched; other ids go to the base class.
        Dialog dialog;

        switch (id) {
            case 2:
                // Track info dialog.
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState read the same
                // inflated view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dismissal paths clear showingTrackInfo, so the flag saved
                                // in instance state no longer reports an open dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Progress dialog shown while track info is fetched.
                ProgressDialog trackInfoProgress = new ProgressDialog(this);
                dialog = trackInfoProgress;
                String message = getString(R.string.getting_track_info);
                trackInfoProgress.setMessage(message);
                trackInfoProgress.setIndeterminate(true);
                trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling stops the fetch and removes the managed dialog, so the next
                        // showDialog(3) builds a new instance and onPrepareDialog starts a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case 2:
                // The dialog is filled only while showingTrackInfo is set and the view exists.
                // Each section below follows one rule: a non-empty value shows its heading, rule
                // line and text; a null or empty value hides all three with GONE so the layout
                // closes up.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view;
                    int usableTextField, nullTextField;

                    view = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank field.
                        String title = trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title);
                        view.setText(title);
                    }

                    {
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View headingLine = trackInfoView.findViewById(R.id.artist_line);
                        view = (TextView)trackInfoView.findViewById(R.id.artist_text);

                        if (trackArtist != null && trackArtist.length() > 0) {
                            usableTextField = View.VISIBLE;
                            nullTextField = View.GONE;

                            if (heading != null) { heading.setVisibility(usableTextField); }
                            if (headingLine != null) { headingLine.setVisibility(usableTextField); }
                            if (view != null) {
                                view.setText(trackArtist);
                                view.setVisibility(usableTextField);
                            }
                        }
                        else {
                            usableTextField = View.VISIBLE;
                            nullTextField = View.GONE;

                            if (heading != null) { heading.setVisibility(nullTextField); }
                            if (headingLine != null) { headingLine.setVisibility(nullTextField); }
                            if (view != null) { view.setVisibility(nullTextField); }
                        }
                    }

                    {
                        View heading = trackInfoView.findViewById(R.id.album_heading);
                        View headingLine = trackInfoView.findViewById(R.id.album_line);
                        view = (TextView)trackInfoView.findViewById(R.id.album_text);

                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            usableTextField = View.VISIBLE;
                            nullTextField = View.GONE;

                            if (heading != null) { heading.setVisibility(usableTextField); }
                            if (headingLine != null) { headingLine.setVisibility(usableTextField); }
                            if (view != null) {
                                view.setText(trackAlbum);
                                view.setVisibility(usableTextField);
                            }
                        }
                        else {
                            usableTextField = View.VISIBLE;
                            nullTextField = View.GONE;

                            if (heading != null) { heading.setVisibility(nullTextField); }
                            if (headingLine != null) { headingLine.setVisibility(nullTextField); }
                            if (view != null) { view.setVisibility(nullTextField); }
                        }
                    }

                    {
                        View heading = trackInfoView.findViewById(R.id.year_heading);
                        View headingLine = trackInfoView.findViewById(R.id.year_line);
                        view = (TextView)trackInfoView.findViewById(R.id.year_text);

                        if (trackYear != null && trackYear.length() > 0) {
                            usableTextField = View.VISIBLE;
                            nullTextField = View.GONE;

                            if (heading != null) { heading.setVisibility(usableTextField); }
                            if (headingLine != null) { headingLine.setVisibility(usableTextField); }
                            if (view != null) {
                                view.setText(trackYear);
                                view.setVisibility(usableTextField);
                            }
                        }
                        else {
                            usableTextField = View.VISIBLE;
                            nullTextField = View.GONE;

                            if (heading != null) { heading.setVisibility(nullTextField); }
                            if (headingLine != null) { headingLine.setVisibility(nullTextField); }
                            if (view != null) { view.setVisibility(nullTextField); }
                        }
                    }

                    {
                        View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            usableTextField = View.VISIBLE;
                            nullTextField = View.GONE;

                            if (heading != null) { heading.setVisibility(usableTextField); }
                            if (headingLine != null) { headingLine.setVisibility(usableTextField); }
                            if (view != null) {
                                view.setText(trackShoutcast);
                                view.setVisibility(usableTextField);
                            }
                        }
                        else {
                            usableTextField = View.VISIBLE;
                            nullTextField = View.GONE;

                            if (heading != null) { heading.setVisibility(nullTextField); }
                            if (headingLine != null) { headingLine.setVisibility(nullTextField); }
                            if (view != null) { view.setVisibility(nullTextField); }
                        }
                    }

                    {
                        View heading = trackInfoView.findViewById(R.id.description_heading);
                        View headingLine = trackInfoView.findViewById(R.id.description_line);
                        view = (TextView) trackInfoView.findViewById(R.id.description_text);

                        // The saved scroll offset is reapplied only when a description is present;
                        // showTrackInfo sets it to 0 for a fresh fetch, while recreation restores
                        // the saved value.
                        if (trackDescription != null && trackDescription.length() > 0) {
                            usableTextField = View.VISIBLE;
                            nullTextField = View.GONE;

                            if (heading != null) {
                                heading.setVisibility(usableTextField);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(usableTextField);
                            }
                            if (view != null) {
                                view.setText(trackDescription);
                                view.setVisibility(usableTextField);
                                // Restore the saved scroll position once the text is laid out.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            usableTextField = View.VISIBLE;
                            nullTextField = View.GONE;

                            if (heading != null) { heading.setVisibility(nullTextField); }
                            if (headingLine != null) { headingLine.setVisibility(nullTextField); }
                            if (view != null) { view.setVisibility(nullTextField); }
                        }
                    }
                }
                break;
            case 3:
                // Fetch the track info in the background.
                final AudioItem target = pendingTrackInfoItem;
                if (target != null) {
                    // Live streams fetch stream stats unless the URI matches lastBadHtml, in which
                    // case the dialog opens at once with empty stats and no network request.
                    if (target.type.isLiveStream()) {
                        // It's a live stream.
                        if (isDifferentFromLastBadHtml(target.uri)) {
                            pendingTrackInfoItem = target;
                            StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {

                                @Override
                                public void onStreamStats(StreamStats stats) {
                                    showTrackInfo(target, stats);
                                }


                                @Override

                                public void onError(String uri, int code) {

                                    // Only IO and parse errors record the URI as bad; with any
                                    // other code a later request for the same stream fetches
                                    // again. Every error clears the task and the pending item,
                                    // dismisses the progress dialog and shows a toast.
                                    if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {

                                        lastBadHtml = uri;

                                    }

                                    trackInfoTask = null;

                                    pendingTrackInfoItem = null;

                                    removeDialog(3);

                                    Toast.makeText(Radio252348.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

                                }

                            };

                            // Stored in trackInfoTask so the progress dialog's cancel and
                            // onDestroy can cancel it.
                            StreamInfoTask2 infoTask = new StreamInfoTask2(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{target.uri});
                        }
                        else {
                            showTrackInfo(target, StreamStats.empty());
                        }
                    }
                    else {
                        // It's a static track, either an asset in the APK or a remote file.
                        pendingTrackInfoItem = target;
                        // Static tracks report tag data through this listener; assets are read
                        // from the APK by AssetInfoTask and every other item by StreamInfoTask
                        // using its URI.
                        TrackInfoListener listener = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(target, info);
                            }
                        };

                        if (target.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String relativePath = target.uri;
                                // Prepend the playlist's folder for assets in a subdirectory.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    relativePath = playlist.folder + "/" + relativePath;
                                }
                                // If openFd fails, the task is never started; the dialog is
                                // dismissed on a later handler turn and showTrackInfo runs with
                                // null info, so artist, album and year come out empty.
                                AssetFileDescriptor afd = getAssets().openFd(relativePath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Dismiss the progress dialog and show what we know about the item.
                                            removeDialog(3);
                                            showTrackInfo(target, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{target.uri});
                        }
                    }
                }
                else {
                    // With no item to fetch, the progress dialog is removed on a later turn of the
                    // handler rather than while showDialog is still preparing it.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing to show, so dismiss the progress dialog.
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished fetch and drops the pending item before teardown; audioService is
        // nulled so later callbacks see no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container onCreate used.
        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /*** Event Handling Methods ***/

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands this activity's playlist to the service before sending the play
                    // intent, so the service plays this list; with no playlist the index sent is
                    // 0. Nothing happens until the service has connected.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        // Resume with the playlist's current track.
                        int restoredTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", restoredTrackIndex);
                        intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                // Pause and stop need the connected service for its action strings; without it the
                // tap does nothing.
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        break;
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        break;
                    }
                    break;
                case R.id.prev:
                    // The service moves back when it plays this playlist; otherwise only the list changes.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        // The adapter is refreshed so the rows reflect the playlist's new current
                        // index.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // The service advances when it plays this playlist; otherwise only the list changes.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so a tap switches it to
                    // SEQUENTIAL; the toast names the new state.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Switch on the current state to get the next state.
                    final Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (currentRepeatMode) {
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
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Commands are encoded as menu group ids and the track position as the item id;
        // onContextItemSelected decodes both. Invalid positions produce no items at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info (group 6) is offered only when the item resolves; otherwise the header
            // falls back to a generic title.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Show only the commands that apply to the target and platform.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 cannot be a track position, so such items go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    // The item is stored before showDialog(3), since onPrepareDialog reads it to
                    // choose and start the fetch.
                    pendingTrackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 set the track as ringtone, notification or alarm sound. The write-settings
        // grant is checked first; without it the system settings screen is opened and
        // onActivityResult resumes the command. The storage permission is checked next inside
        // setRingtoneOrRequestPermission.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // The label from formatTrackLabel is shared as plain text, with a text naming the
                // app used when the label is empty. A missing playlist or item shows a toast and
                // nothing is shared.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String label = formatTrackLabel(selectedItem);
                            String text = label.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor))
                                    : label;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download the track and play it when it's ready.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Only downloadable, non-live items qualify; others are ignored without a
                    // message.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252348_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio252348_PlaylistManager.createLoadIntent(this, "Radio252348_playlist.json");
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the call directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with the autoplay flag and
                            // PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Download only: the AUTOPLAY extra is false and no play intent is
                        // attached.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel a download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            // Both groups play the track at the item's position.
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service is on this playlist and the chosen row
                // is its current track; any other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // For the current track of this playlist, playback is stopped and the cached size
                // set to 0; for any other row only the size is reset, which needs the cache
                // service. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(itemId), 0);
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
            case 19:
                // Delete a downloaded file.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.delete(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Called from task callbacks. The task and pending fields are cleared at once, and the dialog
     * swap is posted to the main thread, where the progress dialog is removed and the info dialog
     * filled and shown. info may be null after an asset error; a StreamStats value adds listener
     * statistics.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        final StreamStats stats = info instanceof StreamStats ? (StreamStats) info : null;
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog and show the Track Info dialog.
                    removeDialog(3);

                    // Add stats for live streams.
                    if (stats != null && stats != StreamStats.empty()) {
                        // Example: item title "Station" and song title "Song" give "Station", two
                        // line separators, then "Song"; with no song title only "Station" is used.
                        String crlf = System.getProperty("line.separator");
                        final String status =
                                stats.status != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline);
                        final String currListeners =
                                getString(R.string.metadata_current_listeners,
                                        stats.currentListeners, stats.uniqueListeners);
                        final String peakListeners =
                                getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners);
                        final String maxListeners =
                                getString(R.string.metadata_max_listeners,
                                        stats.maxListeners);
                        final String bitRate =
                                getString(R.string.metadata_bitrate,
                                        stats.bitrate);
                        // Include the stream title when it is present.
                        if (stats.getSongTitle().length() > 0) {
                            trackTitle = item.title + crlf + crlf + stats.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }
                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate, joined by the line separator.
                        trackShoutcast =
                                status + crlf +
                                currListeners + crlf + peakListeners + crlf + maxListeners + crlf + bitRate;
                    }
                    else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year come from a file's tags; a stream has none, so its
                    // dialog shows only the title, stream stats and description.
                    trackArtist = info != null ? info.artist : "";
                    trackAlbum = info != null ? info.album : "";
                    trackYear = info != null ? info.year : "";
                    trackDescription = item.description;
                    // A fresh dialog starts at the top; only recreation restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    // Show an AlertDialog that asks the user to confirm an action.
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        // The same click listener serves both buttons and tells them apart by its which argument;
        // cancelling by back or an outside touch goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void showToast(String text) {
        // Null or empty text shows nothing; otherwise the single reused Toast takes the new text
        // and is shown again.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        int strId = R.string.ringtone;
        // Maps the three RingtoneManager types to display names; any other type throws
        // IllegalArgumentException, and every caller here passes one of the three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(strId);
    }

    /**
     * The command and index are stored first so the permission callbacks can resume them. With the
     * storage permission held, the command runs at once and the pending state is cleared; without
     * it, the request uses the command code as its request code, after an explanatory dialog when
     * the platform asks for a rationale.
     */
    private void setRingtoneOrRequestPermission(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        // Storing the sound file requires the WRITE_EXTERNAL_STORAGE permission.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                // Explain to the user why we need the permission.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // OK requests the permission using the stored code; any other button
                        // clears the pending command.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio252348.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                if (true) {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                                break;
                            default:
                                if (true) {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                // The request code is the command code, so onRequestPermissionsResult can map it
                // back to a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                // Command codes 1, 2 and 3 map to ringtone, notification and alarm; any other code
                // does nothing.
                case 1: setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below Build.VERSION_CODES.M writing system settings needs no runtime grant, so this
        // reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the command, then asks the user to confirm; OK opens the system screen that manages
     * this package's write-settings grant with request code 50, whose result onActivityResult
     * handles. Any other button or a cancel clears the pending command.
     */
    private void requestWriteSettingsPermission(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (true) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                        break;
                    default:
                        if (true) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    private static String getEventName() {
        // Returns "radio_event": the prefix lowercased with "_event" appended.
        String prefix = "Radio";
        return prefix.toLowerCase() + "_event";
    }

    /**
     * A color of -1 takes the text color of the toolbar theme; if that theme attribute does not
     * resolve, controlColor keeps its current value. The secondary color falls back to
     * controlColor unless the theme yields an accent. SRC_IN keeps each icon's shape and replaces
     * its color, and the title and time text get the same color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Take the control color from the toolbar theme.
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                controlColor = color;
            }
        }
        else {
            controlColor = color;
        }
        secondaryControlColor = controlColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryControlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view cannot be found, so the saved state still
        // carries the text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE,
     * and shows the message only when one is given; commit writes the preference before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode;
        mode = null;

        // Precedence: the activity's playlist, then the service's shuffle mode, then SEQUENTIAL
        // when neither exists.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The activity's and the service's playlists are updated separately because they may be
        // different objects; when they are the same object the second write changes nothing. The
        // mode name is stored under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Private preferences file holding the repeat and shuffle mode names; it is separate from
        // the per-activity preferences that store the scroll position.
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asks the manager to rebuild the playlist from the track resources. The template built here,
     * with name, modes and owner class, is handed over through setCurrentPlaylist before the
     * EXPAND intent is sent, and SAVE_AFTER_EXPANDING asks for the result to be saved. The spinner
     * started here stops on PLAYLIST_EXPANDED or on an ERROR with status ERROR_EXPANDING.
     */
    private void refreshPlaylistFromManager() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252348_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252348/radio_playlist_9";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist templatePlaylist = expander.build();
        Radio252348_PlaylistManager.setCurrentPlaylist(templatePlaylist);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252348_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252348_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252348_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252348_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252348_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void updateControlButtons(boolean playing) {
        // Pause is shown, and play hidden, only while playing with the service on this playlist;
        // for example, playback of another playlist leaves the play button visible here.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) { playButton.setVisibility(View.GONE); }
            else { playButton.setVisibility(View.VISIBLE); }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) { pauseButton.setVisibility(View.VISIBLE); }
            else { pauseButton.setVisibility(View.GONE); }
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty file name, and an existing file at the
        // path the service returns for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private boolean isDifferentFromLastBadHtml(String html) {
        // A null URI counts as not different, so it never starts a stats fetch.
        return html != null && !html.equals(lastBadHtml);
    }

    // Hands the playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list is not the playlist field but isSamePlaylist matches the new
        // one, the service's current track is carried over: its current index is kept if it still
        // points at the service's current item, else that item is looked up by identity and then
        // by URI. Example: the service plays item X, found at index 5 of the new list, so index 5
        // becomes current. A list for another playlist returns early.
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                if (!currentList.equals(playlist)) {
                    if (!currentList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = currentList.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(currentList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes the service's playback state before it is handed over; with
                // no list in the service, the new one is handed over directly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startRefreshAnimation() {
        // With the menu item present its action view is expanded; otherwise the request is kept in
        // startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // Without a time view nothing stops; when stopping, the time is left visible whatever
        // phase the blink was in.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age in
     * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter
     * leading to a fresh expansion.
     */
    private void loadPlaylist(long expirationDurationInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.action.LOAD", null,
                this, Radio252348_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252348_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationDurationInMilliseconds);
        startService(intent);
    }

    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as click and context-menu listener; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio252348));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Pending auto-play is handled here only with both the playlist and the service; otherwise
        // onServiceConnected handles it. A requested track plays when the service is stopped, or
        // paused on another playlist; if it is paused on this one, the request is dropped and the
        // paused track stays.
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start the requested track unless the service is busy with this playlist.
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !isPlayingThisPlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private void restoreScrollPosition() {
        // Reads the row saved under listIndex, 0 if none, and scrolls there.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0. The playlist's player state
            // name and current index are stored alongside.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service's list is the same playlist, whatever its playback state; a
        // paused or stopped service on this list also counts.
        return audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Marks the position current, then starts the service on it only when the adapter has an item
     * there and the service reference exists. trackTitleView is cleared so refreshPlaybackUi
     * reloads the now-playing text; when not bound, binding is requested with the same play
     * intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Make sure this activity's playlist is the one the service plays.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The list is handed over through setCurrentPlaylist before the SAVE intent starts the
     * manager; the resulting PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylistToManager() {
        final Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.action.SAVE", null,
                this, Radio252348_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252348_playlist.json");
        Radio252348_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present, appends a remote item's
     * URI, and wraps the result in the listening_to string. For example, title "T", no album,
     * artist "A" and year "Y" give "T (A, Y)". Without a title the URI alone is used; without
     * either, an empty label goes into listening_to.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveAlbum || haveArtist || haveYear) {
                String details = title;
                details += " (";
                if (haveAlbum) {
                    details += album;
                    if (haveArtist) {
                        details += ", " + artist;
                    }
                    if (haveYear) {
                        details += ", " + year;
                    }
                }
                else if (haveArtist) {
                    details += artist;
                    if (haveYear) {
                        details += ", " + year;
                    }
                }
                else if (haveYear) {
                    details += year;
                }
                details += ")";
                title = details;
            }
            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
            label = title;
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            label = item.uri;
        }
        return getString(R.string.listening_to, label);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE reports
        // false.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, and telephony when setting a ringtone; each failure shows a toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back with
     * the actions SetRingtoneReceiver listens for.
     */
    private void setAsRingtoneOrSound(final int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message =
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            String message =
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void refreshPlaybackUi() {
        // Acts only when the service is on this playlist. The title is reloaded only while
        // trackTitleView is null, so a title set earlier by a broadcast is not overwritten here;
        // the buttons follow isPlaying either way.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // Update status and position.
                if (trackTitleView == null) {
                    String text = audioService.getNowPlayingText();
                    setTrackTitleText(text);
                }
                int seekPosition = audioService.getPosition();
                String positionString = seekPosition != -1 ?
                        TimeFormatter.format(seekPosition) : "0:00";
                setTimeText(positionString);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Restart the handler that updates the elapsed time.
                        timeCurrentView.removeCallbacks(positionUpdater);
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
            else {
                String positionString = "0:00";
                setTimeText(positionString);
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    // Refreshes the list when cache states of the playlist's tracks are out of date.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reaches every field through it.
         */
        Radio252348 activity;

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean changed = false;
            // With a service, each item's cache entry is reconciled with files and playback: a
            // cached flag whose file is gone, or whose caching is disabled, is cleared; a
            // DOWNLOADED entry gets the flag back if the file exists or drops to NONE; a QUEUED
            // entry starts downloading when auto-download is on; a PLAYING or STREAMING mark on
            // any item but the current one becomes STOPPED.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean allowQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no row counts as current.
                    AudioItem currentItem = isPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean fileExists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else {
                                        // The file is gone, so reset the status.
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                if (allowQueue && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.CacheState.PLAYING ||
                                        cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // alone and moves to the next item.
                            if (isPlayingThisPlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(url, playState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; entries in other states are
                    // skipped with continue and do not count as changes.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() { }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service is on this
     * playlist, so another playlist's playback leaves them untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button, stops blinking and resets the position
                    // display to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitleText(text);
                        }
                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and blanks the title unless it already shows the
                    // no_track text.
                    case Stopped:
                        resetSeekBar();
                        updateControlButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            String text = "";
                            setTrackTitleText(text);
                        }
                        break;
                    // Playing refreshes the title and restarts the one-second update loop; Paused
                    // shows the play button and starts the time display blinking.
                    case Playing:
                        refreshPlaybackUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControlButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setTimeText(text);
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(position);
                    setTimeText(text);
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, any other text is
                // replaced by an empty title unless the current status is already no_track; for
                // example, when stopped with a status of "Song", a new text "Next" shows a blank
                // title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                // An error message takes the title line; a broadcast without one changes nothing.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the manager's results: a loaded or expanded list replaces the playlist and
     * rebuilds the list, a failed load triggers expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service is bound and has
                // either no list or the same playlist as the old one.
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat and shuffle modes are read from the old list first and copied onto the
                // new one, so a reload keeps the user's choices.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Fetch the playlist and update the adapter.
                Playlist loadedPlaylist = Radio252348_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist aligns the new list with the service before the adapter
                    // is rebuilt; the loaded list is then saved back through the manager.
                    syncServicePlaylist(playlist);

                    // Update the adapter to regenerate the list UI.
                    updatePlaylistView();
                    // Save the list in the manager's persistent store.
                    savePlaylistToManager();

                    // When the service had no list or the same playlist, it is given the new
                    // object even if syncServicePlaylist returned early.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // Restarts the blink when the service is paused on this list, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so expand it again.
                refreshPlaylistFromManager();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Fetch the playlist and update the adapter.
                Playlist expandedPlaylist = Radio252348_PlaylistManager.getCurrentPlaylist();

                // Same steps as for a loaded list but without the save, since the expand request
                // already asked the manager to save; the spinner stops whether or not a list came
                // back.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the adapter to regenerate the list UI.
                    updatePlaylistView();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev542436.app514676.Radio252348.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING stops the
                    // spinner, and other errors leave it running.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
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
}
