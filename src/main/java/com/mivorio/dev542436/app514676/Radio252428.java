/*
 * Drives a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, a seek
 * bar and time display, and context menus for caching, sharing, track info and setting sounds.
 * onStart binds AudioService and registers local broadcast receivers. onStop may save the
 * playlist, then unbinds and unregisters. While the service holds this activity's playlist, the
 * receivers keep the controls in step with it. The playlist is built from resource arrays or, when
 * expandable, loaded, expanded and saved through Radio252428_PlaylistManager, whose results come
 * back as broadcasts. Track info is fetched by async tasks behind two managed dialogs.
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
 * Serves as the click listener for the control buttons and as both listeners PlaylistAdapter
 * needs; refreshList passes this activity to the adapter for each of those roles.
 */
public class Radio252428 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo, and the share text uses it when
     * building the fallback app name.
     */
    int accentColor = -1;

    /**
     * Only written when a real swatch color arrives, so it keeps its default of zero until then.
     */
    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 marks a missing swatch color: the controls background is left alone, but the text and
        // icon tint below are still applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }
        // Passing a textColor of -1 makes applyToolbarTheme fall back to the toolbar theme's text
        // color.
        applyToolbarTheme(textColor);
    }

    /**
     * The same file name goes to the load, save and expand requests and into the cache-and-play
     * reload intent, so they all address one saved playlist.
     */
    private final static String PLAYLIST_FILENAME = "Radio252428_playlist.json";

    private static boolean initialFlag = true;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static ParentChecker navigationChecker = new ParentChecker();

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private SyncCacheTask syncTask;

    /**
     * Null until onServiceConnected. onStop unbinds but keeps this reference; only onDestroy
     * clears it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so a second onStart before the connection callback does
     * not bind twice; onStop resets it along with serviceBound.
     */
    private boolean serviceStarted = false;

    /**
     * When this is null, the cache actions in onContextItemSelected send intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound = false;

    /**
     * The three sound flags start false and share starts true. Each flag decides both whether its
     * context menu entry is added and whether selecting it does anything.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;

    /**
     * Hold a sound request while permission dialogs or the settings screen are open. -1 means
     * nothing is pending, and each outcome path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingPosition = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * progressStartPending records a refresh-progress request made before the menu item existed.
     * refreshNeeded decides whether the refresh item stays in the menu. Both survive recreation
     * through the saved state.
     */
    private boolean progressStartPending;
    private boolean refreshNeeded;

    protected RecyclerView recyclerView;
    private Playlist playlist;

    /**
     * Whether the playlist comes from the manager service (load, expand, save) rather than
     * straight from resource arrays.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is consumed once, by
     * onServiceConnected or refreshList, whichever first has both a playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflated in onCreateDialog(2), and read by onPrepareDialog and onSaveInstanceState for the
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The track info fields below are all written to the saved state, so the info dialog can be
     * refilled after recreation.
     */
    boolean        showingTrackInfo;
    int            trackInfoScrollY;
    String         trackInfoTitle;
    String         trackInfoAlbum;
    String         trackInfoArtist;
    String         trackInfoYear;
    String         trackInfoShoutcast;
    String         trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as GettingTrackInfo, and its presence on
     * restore counts as showing track info.
     */
    AudioItem      pendingItem;
    private TrackInfoLoader cacheLoader;
    /**
     * Running info task. The progress dialog's cancel listener and onDestroy cancel it, and every
     * completion path sets it back to null.
     */
    TrackInfoTask pendingTask;
    /**
     * Last live-stream URI whose stats page could not be read or parsed. Live-stream info is not
     * fetched again for this URI. It is written from the lookup callback and survives recreation
     * as LastBad7Html.
     */
    volatile String lastBadHtml;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    /**
     * Defaults of white with 0xdf alpha, until applyToolbarTheme finds theme colors.
     */
    private int textColor = 0xdfffffff;
    private int textColorAccent = 0xdfffffff;
    /**
     * Mirrors the title text last set through setTrackTitle. It is saved and restored so the title
     * survives recreation.
     */
    private String statusText;

    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; track info UI
     * work is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    // Auto-play when service is finally bound
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // ServiceBinder holds the service through serviceRef. get() can give null, so the code
            // below checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Syncs the controls first, then resumes blinking if the service is paused on this
            // playlist.
            syncPlayerState();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null)
                        blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist without autoplay. A service holding the
                // same playlist is adopted instead: the activity and the adapter switch to the
                // service's instance, so both share one current index and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        RecyclerView recyclerView = Radio252428.this.recyclerView;
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track wins over autoPlayPending. For example, AutoPlayTrack 2 plays
                // index 2. Both are then cleared so a later rebind does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * While this connection is up, the context menu's cache actions call AudioCacheService
     * directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Passes the shared cache file to preload first and this activity's own cache file to
            // switchTo second.
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252428_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The service reference itself is left in place; only the flag and cacheLoader are
            // cleared.
            cacheLoader = null;
        }
    };

    // Toggles the current time display on and off while playback is not running
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // The view is set from the flag before the flag flips. Starting from false, the
                // first run hides the time, the next shows it, and so on.
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position in the seek bar and time text, then reposts itself every 1000 ms
     * only while the service reports playing, so the loop ends by itself once playback halts.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                SeekBar progress = seekBar;
                if (progress != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known. The seek bar still receives it, but
                    // the text shows 0:00.
                    if (position != -1) {
                        progress.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        progress.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        progress.postDelayed(progressUpdater, 1000);
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252428_activity_title);

        // Inflates radio_controls into the stub. With NO_ID the inflated root keeps the id from
        // its own layout, and the stub is hidden if nothing was inflated.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated so views it added can be found; a
        // missing view just gets no listener.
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

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView = recyclerView;
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        // Set when the info dialog was open or an info fetch was pending before recreation; it
        // decides the load age passed below.
        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // Restores the last failed live-stream URI, so a stream that already failed is not
            // queried again after rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            // setTrackTitle also stores the value back into statusText and pushes it to the view.
            if (statusText != null)
                setTrackTitle(statusText);

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on first creation, so a recreated activity does not autoplay
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack      = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is idle, an expandable playlist is loaded with a maximum age of 24 * 60 *
        // 60 * 1000 = 86,400,000 ms, or 0 when track info is being shown or restored. Otherwise
        // the playlist is built straight from resource arrays.
        if (!Radio252428_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252428_track_types, R.array.Radio252428_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist((!restoringTrackInfo && !this.showingTrackInfo) ? 24 * (60 * (60 * 1000)) : 0);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252428/radio_playlist_70";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio252428_track_files, R.array.Radio252428_track_titles, R.array.Radio252428_track_descriptions, R.array.Radio252428_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // On a fresh create neither a playlist nor the service exists yet, so
                // getPlaylistMode returns SEQUENTIAL here.
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else {
            // While the manager is busy, a restored playlistExpandable is kept, and only a first
            // creation recomputes it. The refresh indicator is requested while expanding; with no
            // menu yet, this just sets progressStartPending.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252428_track_types, R.array.Radio252428_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio252428_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Runs after the controls are inflated so the tint reaches the play, pause and stop icons
        // and the title and time text.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252428_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checked through the shared static checker with the key material.
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is refreshed here, before the service is bound.
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // BIND_AUTO_CREATE creates the service if needed. The START action and player type
            // extra travel with the bind intent.
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // A null receiver field means it is not registered. onStop unregisters and nulls each one,
        // so every onStart registers a fresh set.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252428.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252428.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252428.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // audioService survives onStop, so after a restart this can refresh the controls from the
        // old reference before the new connection arrives.
        syncPlayerState();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252428_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * (60 * (60 * 1000)));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {  // Done in onCreate()
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row so restoreListPosition can scroll back to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves before unbinding, unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio252428_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (blinkController != null) {
            blinkController.stop();
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the progress loop. trackTitleView and seekBar are dropped so they are looked up
        // afresh, while timeCurrentView stays cached.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the service reference dropped before the superclass
        // teardown.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position goes straight to playTrack.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed) {
            if (hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The item id carries the playlist position, so -1 is not a track and goes to the
        // superclass.
        final int position = item.getItemId();
        switch (position) {
            case -1 :
                return super.onContextItemSelected(item);
        }

        final int id = item.getGroupId();
        switch (id) {
            case 1  :    // Ringtone
                // Sound requests first need WRITE_SETTINGS; requestRingtonePermission then checks
                // external storage before setting the sound.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(1, position);
                    else
                        requestSettingsPermission(1, position);
                }
                break;
            case 2  :    // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(2, position);
                    else
                        requestSettingsPermission(2, position);
                }
                break;
            case 3  :    // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(3, position);
                    else
                        requestSettingsPermission(3, position);
                }
                break;
            case 4  :    // Share
                if (shareAllowed) {
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0) text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            intent = null;
                    } else
                        intent = null;

                    if (intent == null)
                        Toast.makeText(this, playlist != null ? R.string.error_could_not_get_selected_item : R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    else
                        startActivity(intent);
                }
                break;
            case 6  :    // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Stores the item and shows the progress dialog; onPrepareDialog(3) starts
                        // the fetch for pendingItem.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            default :
                switch (id) {
                    // Builds a PLAY PendingIntent with the track index, playlist id, manager
                    // prefix and title, plus a nested PendingIntent to reload the playlist file,
                    // and hands both to the cache service with the download. Live streams and
                    // non-downloadable items are skipped.
                    case 11 : {  // Cache and play
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252428_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio252428_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                // Each PendingIntent uses a fresh request code from
                                // RequestCodes.next(), so it does not reuse an earlier
                                // PendingIntent for an equal intent.
                                PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent == null)
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                else {
                                    AudioCacheService audioCacheService = this.audioCacheService;
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        // Without a bound cache service, the same request goes out
                                        // as a DOWNLOAD intent with the autoplay PendingIntent
                                        // attached.
                                        Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                        return true;
                    }
                    case 12 : {  // Cache only
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Same checks as cache-and-play, but with AUTOPLAY false and no
                                // play intent.
                                AudioCacheService audioCacheService = this.audioCacheService;
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                                else {
                                    audioCacheService.download(audioItem.uri);
                                }
                            }
                        }
                        return true;
                    }
                    case 13 : {  // Cancel download
                        AudioCacheService audioCacheService = this.audioCacheService;
                        // Cancelling is only possible with a bound cache service; otherwise
                        // nothing happens.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        return true;
                    }
                    case 14 :
                    case 15 :
                        playTrack(position);

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    case 16 :
                        // Pause (16) and stop (17) act only when the service holds this playlist
                        // and the row is its current track.
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        return true;
                    case 17 :
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        return true;
                    case 18 : {  // Stop caching
                        if (audioService != null && playlist != null) {
                            boolean dataSetChanged = false;
                            // For the current track, playback is stopped first. In either case,
                            // the cached size of the row's URI is set to 0 when the cache service
                            // is bound, and the list is redrawn.
                            boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (currentTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();

                                if (audioCacheService != null) {
                                    audioCacheService.setSize(playlist.getUri(position), 0);
                                }
                                dataSetChanged = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(position), 0);
                                dataSetChanged = true;
                            }

                            if (dataSetChanged) {
                                RecyclerView recyclerView = this.recyclerView;
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        return true;
                    }
                    case 19 : {  // Delete cache
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                AudioCacheService audioCacheService = this.audioCacheService;
                                // Deletion uses a DELETE intent when the cache service is not
                                // bound.
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                    startService(cacheIntent);
                                }
                                else {
                                    audioCacheService.delete(audioItem.uri);
                                }
                            }
                        }
                        return true;
                    }
                }
                // Group ids not handled above fall through to the superclass.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shown, share is forced onto the action bar with its icon; otherwise it is removed
        // from the menu.
        if (shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded. A progress request made before the
        // menu existed is applied now through showRefreshAction.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and the filled menu to the base class overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track :
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share :
                intent = null;
                String text = "";
                // Uses the service's now-playing text unless it is the no-track string, then
                // appends the URI of a remote current item after a space. Without a current
                // service track, the text is built from the playlist's current item.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String headingText = audioService.getNowPlayingText();
                    if (headingText != null && headingText.length() > 0 && !headingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, headingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) text += ' ';
                        text += currentItem.uri;
                    }
                }
                else {
                    Playlist playlist = this.playlist;
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Any empty result falls back to listening_to with the app name.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            case R.id.stop :
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // The scroll position is saved before expanding so refreshList can restore it.
            case R.id.refresh :
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_off :
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // The shuffle items do not set handled, so they are also passed on to the superclass.
            case R.id.shuffle_mode_off :
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on :
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        switch (view.getId()) {
            case R.id.play :
                // Hands this playlist to the service and asks it to play the playlist's current
                // index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause :
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop :
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev :
                // While the service holds this playlist, previous and next go to the service.
                // Otherwise only the local index moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView recyclerView = this.recyclerView;
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next :
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView recyclerView = this.recyclerView;
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle :
                // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat :
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;

            default :
                break;
        }
    }

    /**
     * Receives results from Radio252428_PlaylistManager. The loaded or expanded playlist itself is
     * taken from getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.Radio252428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean handToService;
                // The new list goes to the service only if the service is empty or holds the same
                // playlist. For example, a service already playing another screen's list keeps it.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    handToService = false;
                else
                    handToService = true;

                // A loaded playlist keeps the current list's repeat mode (off without one) and
                // takes the shuffle mode from getPlaylistMode.
                Playlist.RepeatMode repeatMode    = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode  = getPlaylistMode();
                Playlist newPlaylist              = Radio252428_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Moves the service's current track onto the new list before the list is shown
                    // and saved.
                    matchTrackIndex(playlist);
                    refreshList();
                    // Saves the loaded list again, with the repeat and shuffle modes just applied.
                    savePlaylist();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerState();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null)
                                blinkController.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev542436.app514676.Radio252428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    handToService = false;
                else
                    handToService = true;

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio252428_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    matchTrackIndex(playlist);
                    refreshList();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev542436.app514676.Radio252428.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING :
                            hideRefreshAction();
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but drops every broadcast while the service
     * holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateName);

                switch (state) {
                    // Preparing shows the new title, shows pause, stops blinking and resets the
                    // seek bar and time to zero.
                    case Preparing :
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing :
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts blinking the time.
                    case Paused :
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;

                    case Stopped :
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // here.
                        SeekBar seekBar = Radio252428.this.seekBar;
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                            Radio252428.this.seekBar = seekBar;
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title when stopping, unless it already shows the no-track
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default :
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView recyclerView = Radio252428.this.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                SeekBar seekBar = Radio252428.this.seekBar;
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Real text that arrives while the service
                // is stopped, and while the title is not already the no-track string, becomes
                // blank instead.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                // Error messages replace the track title.
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1 :    // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2 :    // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3 :    // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;

            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        LayoutInflater inflater;

        switch (id) {
            case 2 :
                inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3 :
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the managed dialog, so the next
                // showDialog(3) builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default :
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when its value is
                // non-empty and hidden together otherwise; the same pattern repeats for album,
                // year, stream stats and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the restored offset can
                            // be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3 && pendingItem != null) {
            final AudioItem forItem = pendingItem;
            // For live streams the network lookup is skipped when this URI was the last one whose
            // stats could not be had. For example, if uri X failed, lastBadHtml is X, and the
            // next request for X shows empty info at once.
            if (forItem.type.isLiveStream()) {
                if (isNewBadHtml(forItem.uri)) {
                    pendingItem = forItem;
                    // Only I/O and parse errors record the URI as bad, so other failures can still
                    // be retried later.
                    StreamInfoTask2.DownloadListener2 callback = new StreamInfoTask2.DownloadListener2() {
                        @Override
                        public void onStreamStats(StreamStats info) {
                            showTrackInfo(forItem, info);
                        }

                        @Override
                        public void onError(String uri, int code) {
                            if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                lastBadHtml = uri;
                            }
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            Toast.makeText(Radio252428.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    };
                    StreamInfoTask2 task = new StreamInfoTask2(callback);
                    // Kept in pendingTask so the progress dialog's cancel listener and onDestroy
                    // can stop it.
                    pendingTask = task;
                    task.execute(forItem.uri);
                }
                else {
                    showTrackInfo(pendingItem, StreamStats.empty());
                }
            }
            else {
                pendingItem = forItem;

                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        showTrackInfo(forItem, info);
                    }
                };

                // Asset paths get the playlist folder prefixed; for example, folder music and URI
                // a.mp3 open music/a.mp3.
                if (forItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;

                    try {
                        String path = forItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + '/' + path;
                        }
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                        task.execute(assetFileDescriptor);
                    }
                    catch (IOException ex) {
                        // On failure the pending state is cleared, and the dialog removal is
                        // posted so it runs after onPrepareDialog returns.
                        ex.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Radio252428.this, R.string.error_getting_track_info_asset, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
                else {
                    StreamInfoTask task = new StreamInfoTask(callback);
                    pendingTask = task;
                    task.execute(forItem.uri);
                }
            }
        }
        else if (id == 3) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Radio252428.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * With -1, the toolbar theme's text color is used when a theme attribute exists; otherwise
     * textColor keeps its current value. The accent is taken from the same theme, with textColor
     * as the fallback.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = color;
            }
        }
        else
            textColor = color;

        textColorAccent = textColor;
        int textColorAccentThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (textColorAccentThemeRes != 0) {
            textColorAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, textColorAccentThemeRes), textColor);
        }

        // SRC_IN replaces each icon's color with the text color while keeping its shape.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(textColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing and the service holds this playlist; in every other
        // case play is shown.
        boolean playingOurPlaylist = playing && isPlayingThisPlaylist();

        ImageButton playButton = Radio252428.this.playButton;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
            Radio252428.this.playButton = playButton;
        }
        if (playButton != null) {
            if (playingOurPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        ImageButton pauseButton = Radio252428.this.pauseButton;
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
            Radio252428.this.pauseButton = pauseButton;
        }
        if (pauseButton != null) {
            if (playingOurPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isNewBadHtml(String uri) {
        // A null URI counts as not new, so its info shows empty at once without a lookup.
        return uri != null && !uri.equals(lastBadHtml);
    }

    // True when the cached file for this entry exists on disk
    static boolean isCacheFilePresent(Radio252428 activity, String fileName) {
        // Static with an explicit activity so SyncCacheTask can call it from its background work.
        // It is false without a cache service or with an empty name.
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getCachePath(fileName)).exists();
    }

    private void loadPlaylist(long freshnessMsecs) {
        // The freshness value travels as the MAX_AGE_MILLISECS extra; the manager answers with a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252428.PlaylistManager.action.LOAD", null, this, Radio252428_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessMsecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252428.PlaylistManager.action.SAVE", null, this, Radio252428_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist goes into the manager's static slot before the SAVE intent is sent; the
        // intent itself carries only the file name.
        Radio252428_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds this playlist, whether or not it is actually playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo tags) {
        // Only StreamStats results get the stats text; any other TrackInfo leaves info null.
        final StreamStats info = tags instanceof StreamStats ? (StreamStats) tags : null;
        // The pending state is cleared at once, and the dialog work is posted through the handler.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Identity comparison with StreamStats.empty(), the same object passed when a
                    // failed stream is skipped.
                    if (info == null || info == StreamStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";

                        showInfoDialog(item, tags);
                    }
                    else {
                        String delimiter = System.getProperty("line.separator");
                        String songTitle = info.getSongTitle();
                        // When there is a song title, the title becomes the item title, two line
                        // separators, and then the song title. Otherwise it is just the title.
                        trackInfoTitle = songTitle.length() > 0 ? item.title + delimiter + delimiter + songTitle : item.title;

                        // A non-zero status reads as online. Five lines, joined by the line
                        // separator, give status, current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delimiter +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + delimiter +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + delimiter +
                                getString(R.string.metadata_bitrate, info.bitrate);

                        showInfoDialog(item, tags);
                    }
                }
            });
        }
    }

    private void showInfoDialog(AudioItem item, TrackInfo tags) {
        // Artist, album and year come from a file's tags (a stream has none). The description
        // comes from the playlist item, and the scroll starts at the top.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        // Set before showDialog(2) so onPrepareDialog fills the views.
        showingTrackInfo = true;

        showDialog(2);
        isNewBadHtml(item.uri);
    }

    private void playTrack(int trackIndex) {
        // The index is set on the playlist first, so the service sees it when the playlist is
        // handed over.
        Playlist playlist = this.playlist;

        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        RecyclerView recyclerView = this.recyclerView;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter, so without an adapter or a service nothing is
        // played.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Dropping the cached title view makes syncPlayerState write the new track's title.
            trackTitleView = null;
            // When unbound, the play intent is also used to bind; otherwise the controls are
            // synced at once.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                syncPlayerState();
        }
    }

    private void syncPlayerState() {
        // Acts only when the service holds this playlist. The title is written only if the title
        // view is not cached yet.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                String timeString = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(timeString);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing the runnable first keeps a single progress loop running.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
                setCurrentTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with playback state for
     * every playlist row. The activity field must be set before execution, and onPostExecute
     * redraws the list when anything changed, unless cancelled.
     */
    final class SyncCacheTask extends AsyncTask {
        Radio252428 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            // With no playlist or no cache service, nothing is changed and the result is false.
            if (playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }
            else {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                boolean playlistIsCurrent = false;
                boolean itemIsCurrent = false;

                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    playlistIsCurrent = activity.playlist.isSamePlaylist(servicePlaylist);
                    // For another playlist the current item is AudioItem.empty(), so no row
                    // matches it.
                    AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null) {
                            String uri = trackItem.uri;

                            itemIsCurrent = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A row marked cached loses the mark when caching is off or its
                                // file is gone. A DOWNLOADED row gains the mark when its file
                                // exists, and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!cacheEnabled || !isCacheFilePresent(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isCacheFilePresent(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }

                                // oldState was read before the updates above, so those changes do
                                // not affect the checks that follow.
                                CacheItem.CacheState oldState = cacheItem.state;
                                // Queued items are downloaded again while auto-download is on.
                                // Live and non-cacheable items are skipped.
                                if (autoDownload && oldState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                }
                                else if(oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) {
                                    // A row left in PLAYING or STREAMING that is not the service's
                                    // current track is set to STOPPED.
                                    if (!playlistIsCurrent || !itemIsCurrent) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            CacheItem.CacheState newState;
                            // The current row takes STREAMING or PLAYING while playing, or PAUSED
                            // while paused; any other state skips the row without counting a
                            // change.
                            if (playlistIsCurrent && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                    continue;

                                activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the cached mark and DOWNLOADED state are reconciled.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && isCacheFilePresent(activity, cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setFlag(uri, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isCacheFilePresent(activity, cacheItem.fileName))
                                        activity.audioCacheService.setFlag(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                else
                                    continue;

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The boolean returned by doInBackground arrives boxed as a Boolean.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                RecyclerView recyclerView = activity.recyclerView;
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Carries the service's current track over to a freshly loaded playlist and hands it to the service
    private void matchTrackIndex(Playlist newPlaylist) {
        // When the service holds a different object of the same playlist, its current index is
        // kept if that item is still its current item; otherwise the index is searched in the new
        // list by item, then by URI. The player state is copied, and the service gets the new
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing another playlist is left untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setCurrentTimeText(String text) {
        // The time view is looked up once and cached; onStop only removes its callbacks.
        TextView currentTimeView = Radio252428.this.timeCurrentView;
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
            Radio252428.this.timeCurrentView = currentTimeView;
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no view is found, so the text is still saved.
        statusText = title;

        TextView titleView = Radio252428.this.trackTitleView;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
            Radio252428.this.trackTitleView = titleView;
        }
        if (titleView != null)
            titleView.setText(title);
    }

    private void expandPlaylist() {
        // Built on the application context. A fresh named playlist with the current shuffle mode
        // and repeat off goes into the manager's static slot, while the intent carries the
        // resource array ids, the file name and SAVE_AFTER_EXPANDING.
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252428.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252428_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252428/radio_playlist_70";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio252428_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252428_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252428_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252428_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252428_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // collapses it.
        showRefreshAction();
    }

    private static String getEventName() {
        // Returns radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before API 23 (M), writing system settings is granted at install, so this is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // The request code is 1 (ringtone), 2 (notification sound) or 3 (alarm sound)
    private void requestRingtonePermission(int type, int position) {
        // The sound kind doubles as the permission request code, so onRequestPermissionsResult can
        // tell which sound to set.
        pendingRingtoneType = type;
        pendingPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request goes out only after OK. Cancel, back or any
            // other button clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio252428.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingPosition = -1;
                                        break;

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With permission already granted, the sound is set at once; 3 maps to TYPE_ALARM.
            switch (type) {
                case 1:
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingPosition = -1;
        }
    }

    private static boolean isExternalStorageMounted() {
        boolean available;

        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; read-only media gives false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            available = true;
        }
        else {
            available = false;
        }

        return available;
    }

    // The sound type is 1 (ringtone), 2 (notification sound) or 4 (alarm sound)
    private void setAsSound(int position, int type) {
        // Checks run in order: external storage, playlist, valid index, live stream, then ringtone
        // on a device without telephony. Only then does SetRingtoneService receive the item,
        // folder and type.
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getSoundTypeName throws for any type other than the three
                        // RingtoneManager constants.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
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
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void requestSettingsPermission(int ringtoneType, int position) {
        // Stores the request, then asks whether to open the system write-settings screen for this
        // package; the answer returns through onActivityResult.
        pendingRingtoneType = ringtoneType;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The request resumes only with both pending values set; it then goes on to the
                // storage permission check.
                if (pendingRingtoneType != -1 && pendingPosition != -1)
                    requestRingtonePermission(pendingRingtoneType, pendingPosition);
            }
            else {
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        }

        // The result is always passed to the superclass, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshList() {
        // Creates the adapter once, with this activity as every listener, and later only swaps its
        // playlist.
        if (recyclerView == null)
            return;

        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
        if (currentAdapter == null) {
            currentAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252428);
            recyclerView.setAdapter(currentAdapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls back to the saved row before any autoplay.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                // Reads as stopped, or paused on another playlist. For example, a service paused
                // on this same playlist does not autoplay.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared whether or not it played. With neither request pending
                // the method returns early; without a playlist or service both requests stay for
                // onServiceConnected.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(0);
                }
            }
            else
                return;
            autoPlayPending = false;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the which value.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Reuses one Toast and replaces its text, so a new message replaces the one already
            // showing. Empty or null messages are ignored.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        Playlist playlist = this.playlist;
        // Sets the mode on the local playlist and on the service's playlist, which may be the same
        // object, then stores the mode name under PLAYLIST_MODE.
        if (playlist != null)
            playlist.shuffleMode = mode;
        playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null)
            playlist.shuffleMode = mode;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously before the toast is shown.
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        // The service, the local playlist and the REPEAT_MODE preference each receive the new
        // mode.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the per-activity preferences that hold the list
        // position.
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Takes the local playlist's mode first, then the service's, then SEQUENTIAL. A playlist
        // whose shuffleMode is null yields null.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void showRefreshAction() {
        // Before the menu exists the request is kept in progressStartPending, and
        // onCreateOptionsMenu applies it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else
            progressStartPending = true;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared in every case, so a pending request is dropped even when no menu item exists
        // yet.
        progressStartPending = false;
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity. A missing value scrolls to the top (index
        // 0).
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, when no row is fully visible or the list
            // is empty, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        // The player state name and current track index are stored alongside the
                        // row.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Joins the title with whichever of artist, album and year exist. For example, title A, artist
     * B and year 1999 give A (B, 1999), and a remote item appends its URI after a space. An
     * untitled item uses its URI alone, and the result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        StringBuilder builder = new StringBuilder();
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    builder.append(item.title).append(" (");
                    if (haveArtist) {
                        builder.append(artist);
                        if (haveAlbum) builder.append(", ").append(album);
                        if (haveYear) builder.append(", ").append(year);
                    }
                    else if (haveAlbum) {
                        builder.append(album);
                        if (haveYear) builder.append(", ").append(year);
                    }
                    else if (haveYear) {
                        builder.append(year);
                    }
                    builder.append(')');
                }
                else {
                    builder.append(item.title);
                }

                if (item.isRemote()) {
                    if (builder.length() > 0) builder.append(' ');
                    builder.append(item.uri);
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                builder.append(item.uri);
            }
        }

        return getString(R.string.listening_to, builder.toString());
    }

    private String getSoundTypeName(int soundType) {
        // Maps the three RingtoneManager types to their display names and throws
        // IllegalArgumentException for any other value.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE :
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION :
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM :
                return getString(R.string.alarm_sound);
            default :
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

}
