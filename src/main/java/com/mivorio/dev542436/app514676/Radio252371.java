/*
 * Runs a radio screen: it lists a playlist in a RecyclerView and controls playback through a bound
 * AudioService. onCreate either builds the playlist at once from resource arrays or asks
 * Radio252371_PlaylistManager to load or expand it, and the results come back as local broadcasts
 * that PlaylistManagerReceiver handles. onStart binds the audio service and registers the
 * receivers; onStop saves an expandable playlist, unbinds and unregisters them. Buttons, the
 * options menu and per-row context menus send action intents to the service, fetch track metadata
 * for a dialog, or set a track as a system sound after settings and storage permission steps. The
 * playlist, audioService and the pending request and item fields are the state these paths share.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v7.app.AlertDialog;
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
 * The activity is the click listener for the control buttons and receives row clicks and row
 * context-menu requests from PlaylistAdapter, so every user action reaches the methods of this
 * class.
 */
public class Radio252371 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252371_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns the static flag, which starts true; no code in this class assigns it again.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return enabled;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Static, so every instance of this activity reads the same value.
     */
    private static boolean enabled = true;

    /**
     * A single checker shared by all instances; isParentReachable asks it about the "material" key
     * each time.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Runs after the base class's delayed ad handling and loads the content ad into
     * contentAdLayout again; onCreate also loads one at startup.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The last palette swatch received; it is only used to paint the background of the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * A swatch of -1 means none, and the control bar keeps its colour. toolbarTintColor goes to
     * applyToolbarColors, where -1 selects the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTintColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            // The cast assumes the view under this id is a LinearLayout; if the layout has no such
            // view, the background is not changed and the tint below is still applied.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }
        // Runs whatever the swatch was, so the button tint follows the toolbar even when the bar
        // colour is left unchanged.
        applyToolbarColors(toolbarTintColor);
    }

    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view exists yet, and is
     * saved in instance state so the title comes back after recreation; the receivers compare it
     * with the no_track string to decide whether a title must be cleared.
     */
    private String statusText;

    /**
     * Set only by audioConnection; onDestroy drops it, so code that runs before binding or after
     * destruction must check it for null.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not start a second
     * bind while the first connection is still pending.
     */
    private boolean bindRequested;
    private AudioServiceReceiver audioReceiver;
    /**
     * Assigned in onCreate before onStart first uses it to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set by cacheConnection; when it is null the context menu falls back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Dropped when the cache service disconnects.
     */
    private TrackInfoLoader cacheListener;

    /**
     * On connection it takes the service from the binder, refreshes the controls, then makes sure
     * the service and this activity hold the same playlist before any autoplay request is carried
     * out.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The audioService null checks that follow cover the case where serviceRef gives back
            // no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls first, so the buttons and time already show the service's
            // state before the playlist is synced.
            refreshPlaybackUi();
            // A service that is paused on this playlist makes the time label blink, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that matches this one, the
                // activity adopts the service's object, so both share one current index and state;
                // a non-matching playlist in the service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // adopt the service's copy when it holds this playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted object too, or the rows would keep
                        // showing the activity's old copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is handed the activity's
                    // playlist so that later play requests have something to play.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An index passed in through the "AutoPlayTrack" extra is played once, then reset
                // to -1; the return skips the play-first case below.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                    return;
                }
                // Plays the first row when asked to, and clears the flag so this happens only
                // once.
                if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last value until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service makes it load "audio_cache.dat" and then switch to this
     * activity's own cache file; the order of the two calls is kept as written.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.preload("audio_cache.dat");
            cacheService.switchTo("Radio252371_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The listener is dropped with the service it belonged to.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick applies the stored visibility, then flips it, so the current-time label is shown
     * and hidden in turn while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Nothing happens until setTimeText has found the time view.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Reads the service position and shows it on the seek bar and time label, then posts itself
     * again 1000 ms later for as long as the service reports it is playing; once playback stops,
     * no new post is made and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 shows "0:00"; otherwise the formatted position is shown.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        // In this branch the bar still receives the raw -1.
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    // When there is no seek bar, only the time label is updated, and the loop is
                    // kept going through the time view.
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                        setTimeText(TimeFormatter.format(seekPos));
                    else
                        setTimeText("0:00");
                    // setTimeText has just looked up timeCurrentView if needed, so this is the
                    // view that schedules the next run.
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Created with no looper argument, so it posts to the thread that builds the activity; task
     * callbacks use it to change dialogs and show toasts on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * The sound type that is waiting on the write-settings screen or a storage permission prompt;
     * -1 means none is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist row that goes with pendingRequestCode; both are reset to -1 together whenever
     * the request ends.
     */
    private int pendingItemIndex = -1;

    /**
     * -1 means no autoplay is pending; setupRecycler or the service connection uses the value once
     * and then resets it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * The URI of the last stream whose info fetch failed with an IO or parse error; hasNewHtml
     * refuses that URI so a reopened dialog does not fetch it again. It is volatile so a write
     * from a task callback is visible to other threads.
     */
    volatile String lastBadHtml;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The refresh menu item whose expanded action view serves as the spinner; it is null before
     * the menu is created or when refresh was removed from the menu.
     */
    private MenuItem refreshItem;

    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it once
     * refreshItem is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the menu keeps the refresh item; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist is built by the manager service rather than straight from resources; it
     * is saved across recreation and checked again in onRestart and onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;

    /**
     * Set true when a non-configuration instance is retained and reset in the next onPause.
     */
    private boolean retainingInstance;

    /**
     * True while the track info dialog (id 2) should be showing; the dialog's OK and cancel
     * handlers clear it. A restored true value also makes onCreate load the playlist with a zero
     * maximum age.
     */
    boolean showingTrackInfo;

    /**
     * -1 stands for "not read yet"; onCreate replaces it with the app's accent colour the first
     * time.
     */
    int defaultAccentColor = -1;

    /**
     * The scroll offset of the track info dialog, saved with the state and applied again when the
     * dialog is filled in.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the sections of dialog 2; showTrackInfo sets them and they survive
     * recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private Playlist playlist;
    /**
     * The row whose metadata is being fetched for the progress dialog (id 3); if it is present in
     * the saved state, onCreate treats the start as a recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * The running metadata fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Both views are looked up lazily. onStop clears trackTitleView so the title view is found
     * again, and playTrackAt clears it so refreshPlaybackUi writes the new track's title.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * One toast is reused, so quick toggles replace the shown text instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Starting tint values; applyToolbarColors overwrites them in onCreate and again when a swatch
     * arrives.
     */
    private int controlColor = -0x20000001;
    private int secondaryControlColor = -0x20000001;

    private boolean shareMenuVisible = true;

    private boolean timeBlinkVisible = false;

    /**
     * These flags gate both the context menu entries and their handlers; in this class they keep
     * these starting values, so only share is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated whenever dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll view.
     */
    private View trackInfoView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;

    /*
     * Activity Lifecycle Hooks
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // broadcastManager must be set here, before onStart registers the receivers with it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252371_activity_title);

        // The music_controls ViewStub is replaced with the radio_controls layout; with NO_ID as
        // the inflated id, the inflated root keeps the id from its own layout instead of taking
        // the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation gives back nothing, the stub is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // main action buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // All three buttons go to onClick, which tells them apart by view id; a layout without one
        // of them just leaves that button unwired.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // content
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView can skip a full
        // relayout when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The guard keeps an accent colour that is already known.
        if (defaultAccentColor == -1)
            defaultAccentColor = AppInfo.getAccentColor(this);

        // read instance state if saved
        boolean recreating = false;
        // Restored state is read before the playlist is requested, because a showing info dialog
        // or an unfinished fetch (pendingTrackItem) changes how the playlist is loaded below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            recreating = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                recreating = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when no scroll position was saved, which happens whenever the dialog
            // was not showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written to the view right away, so the bar is not blank until
            // the service reports in.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three values replace what onCreate would work out itself, so the spinner and
            // refresh item come back as they were.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get intent extras, if any
        Intent intent = getIntent();
        // Extras are read only on a first start; after recreation the intent is the same, and
        // reading it again would start the same track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first row is turned off for every start.
        autoPlayFirst = false;

        // while the manager is busy, the refresh spinner is shown and the result arrives by broadcast
        if (!Radio252371_PlaylistManager.isBusyLoading(this)) {
            // The playlist counts as expandable according to the track types and files arrays;
            // only then does the manager service build it in the background.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252371_track_types,
                    R.array.Radio252371_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; it is passed to the manager as the maximum age of the
                // saved playlist file.
                long maxAge = 86400000;
                // A showing info dialog or an unfinished fetch passes 0 instead, so the manager is
                // asked with a zero maximum age.
                if (showingTrackInfo || recreating)
                    maxAge = 0;
                loadPlaylist(maxAge);
                // finish in broadcast handler
            } else {
                // A plain playlist is built at once from the files, titles, descriptions and types
                // arrays and shown without any broadcast round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio252371/radio_playlist_32";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
                        R.array.Radio252371_track_files,
                        R.array.Radio252371_track_titles,
                        R.array.Radio252371_track_descriptions,
                        R.array.Radio252371_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // In a new instance both playlist and audioService are still null here, so
                // getPlaybackOrder gives SEQUENTIAL.
                trackBuilder.shuffleMode = getPlaybackOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // Records this activity class as the playlist's owner.
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                setupRecycler();
            }
        } else {
            // While the manager is busy, expandability is worked out again only on a fresh start;
            // on recreation the values restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252371_track_types,
                        R.array.Radio252371_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner comes back only if the manager is in the middle of expanding; if the
            // menu is not built yet, startRefreshSpinner defers it with a flag.
            if (Radio252371_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys pressed on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Some displays are unavailable, so the rotation is read only when a display is returned.
        if (display != null)
            lastRotation = display.getRotation();

        // apply default colors, may change later
        applyToolbarColors(-1);
    }

    /**
     * Builds the menu from radio_list_options_menu and removes the share and refresh items when
     * they are not wanted.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            // When shown, share is forced into the toolbar with its own icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // refresh
        if (needRefreshAction) {
            // Keeps a handle on refresh so the spinner can be started later; a spinner asked for
            // before the menu existed starts now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        } else {
            // With no refresh action the handle is dropped, so startRefreshSpinner falls back to
            // setting the deferred flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that are not handled here, or that are left unhandled on purpose, are passed to
        // the base class at the end.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expansion replaces the adapter's playlist, so
                // setupRecycler can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Builds the share text from the service's now-playing title, adding a space and
                // the item's URI for remote items; without a service track it uses the playlist's
                // current row, and when nothing applies it falls back to the app name.
                String nowPlaying = "";
                if (audioService != null
                        && audioService.hasCurrentTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    // A title that is empty or equals the no_track placeholder is not shared.
                    if (titleText != null
                            && titleText.length() > 0
                            && !titleText.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, titleText);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track but the playlist has a current row.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultAccentColor));
                // A plain-text ACTION_SEND intent lets the user pick which app receives the text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            // Stop is sent as the service's stop action through startService, not as a direct
            // call.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass()));
                break;
            // The shuffle items update the mode but leave handled false, so the base class still
            // receives the item afterwards.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes count as handled only when a playlist exists; otherwise the item
                // goes on to the base class.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else
                    handled = false;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Restored values are already read in onCreate, so nothing extra happens here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is running; its presence on restore marks a recreation in
        // onCreate.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        // The key must match the "LastBad7Html" that onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while it is showing; otherwise
        // no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the first fully visible row on every pause, so restoreListPosition brings the user
     * back to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being retained; the next onPause sets the
        // flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-built playlists are checked when the user comes back to the screen.
        if (playlistExpandable) {
            AdManager.refresh();

            // check if new browsing needed
            PlaylistStatus status = Radio252371_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference again each time the screen becomes visible.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Binds only when not bound and no bind is pending; the intent carries the START action
        // and player type 3, and BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null,
                    this, AudioService.class);
            i.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has cleared it, so a second onStart cannot
        // register it twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listens for all five manager outcomes: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252371.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252371.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252371.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs the refresh right away, so a connection still kept from earlier shows its state
        // without waiting for a broadcast.
        refreshPlaybackUi();
    }

    private boolean isPlayingThisPlaylist() {
        // False when either side is missing; otherwise Playlist.isSamePlaylist decides whether the
        // service's playlist is this screen's.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void refreshPlaybackUi() {
        // Does nothing unless the service is working on this screen's playlist, so another
        // screen's playback does not show up here.
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean hasTrack = audioService.hasCurrentTrack();
            if (hasTrack) {
                // The title is only written after the cached title view was cleared, which happens
                // in onStop and playTrackAt.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int currentPos = audioService.getPosition();
                // A position of -1 means no position is known and shows "0:00".
                if (currentPos != -1) {
                    setTimeText(TimeFormatter.format(currentPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing any queued run first keeps a single update loop going, so repeated
                    // refreshes do not stack up several 1000 ms timers.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // Runs even when there is no current track, so the buttons always match whether the
            // service is playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager built it and is not already busy saving.
        if (playlistExpandable && !Radio252371_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Stops the blinking and leaves the time label visible.
        stopBlink();
        // The bind flags are cleared together so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Each receiver is unregistered and nulled, matching the null checks in onStart.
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
        // Stops the progress loop so it does not keep running while the screen is hidden.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped so they are looked up again, and titles rewritten, after the
        // next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels the running metadata fetch so its callback cannot open a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        // The request code is the sound type that setTrackAsSound asked with (1, 2 or 3), and it
        // maps to the service types 1, 2 and 4 that getRingtoneTypeName names ringtone,
        // notification and alarm; for example, an alarm request with code 3 starts the service
        // with type 4.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResults);
                break;
        }
        // The pending request is cleared whether the permission was granted or not.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 comes back from the system write-settings screen; since the result code does
            // not show whether access was granted, canWriteSettings is checked again.
            case 50:
                if (canWriteSettings()) {
                    // Resumes the stored request only if both pending values survived;
                    // setTrackAsSound then moves on to the storage permission step.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setTrackAsSound(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    // Without write access the pending request is dropped.
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // Uses audio_main as the screen's layout.
        setContentView(R.layout.audio_main);
    }

    private void startRefreshSpinner() {
        // With the menu built, the refresh action view is expanded as the spinner; without it the
        // request is stored until onCreateOptionsMenu runs.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The flag is always cleared, so a menu built later does not start a spinner that was
        // already stopped.
        startProgressWhenReady = false;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load "Radio252371_playlist.json" with the given maximum age; the
        // result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one starts
        // expansion.
        Intent i = new Intent("com.mivorio.dev542436.app514676.Radio252371.PlaylistManager.action.LOAD", null, this,
                Radio252371_PlaylistManager.class);
        i.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
                "Radio252371_playlist.json");
        i.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev542436.app514676.Radio252371.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252371_PlaylistManager.class);

        // A template playlist with this screen's name, load mode, shuffle order, repeat OFF and
        // owner is handed to the manager through a static setter, which is how the service gets
        // it; the expanded list comes back through getCurrentPlaylist.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio252371/radio_playlist_32";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio252371_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four resource array ids tell the manager where to read the files, titles,
        // descriptions and types.
        i.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252371_track_files);
        i.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252371_track_titles);
        i.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252371_track_descriptions);
        i.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252371_track_types);
        i.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
                "Radio252371_playlist.json");
        // The manager saves the list after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        i.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshSpinner();
    }

    private void setupRecycler() {
        // Does nothing if called before onCreate has found the RecyclerView.
        if (recyclerView == null)
            return;

        // set adapter
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as its three listeners; later calls
            // only swap in the current playlist.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio252371));
        } else {
            PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListPosition.
        restoreListPosition();

        if (playlist != null && audioService != null) {

            // A requested index plays only if the service is stopped, or paused on a different
            // playlist; playback on this same playlist is not interrupted. The index is cleared
            // either way.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !isSamePlaylist))
                    playTrackAt(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else {
                // With no autoplay request, the method ends here.
                if (!autoPlayFirst)
                    return;
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !isSamePlaylist))
                    playTrackAt(0);
            }
            // The play-first request is used up whether or not it played.
            autoPlayFirst = false;
        }
    }


    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev542436.app514676.Radio252371.PlaylistManager.action.SAVE", null, this,
                Radio252371_PlaylistManager.class);
        i.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252371_playlist.json");
        // Publishes the playlist through the manager's static slot before the SAVE intent, because
        // the intent itself carries only the file name.
        Radio252371_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }


    private SharedPreferences getAudioPreferences() {
        // A private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE values written
        // below.
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity",
                Context.MODE_PRIVATE);
    }


    /**
     * The order comes from the first source available: the screen's playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the screen's playlist and on the service's playlist, which may be the same
     * object, stores it under PLAYLIST_MODE, and shows the message if one is given.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is on disk before this method
                // returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the repeat mode to the service through setRepeatMode, copies it to the screen's
     * playlist, stores it under REPEAT_MODE and toasts the message if one is given.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing, which is how the menu paths, which pass null,
        // change modes silently.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void restoreListPosition() {
        // Per-activity preferences; with no saved value the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example an empty list, so 0 is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Besides the scroll row, the player state name and the current index are
                    // stored when a playlist exists.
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
     * Hands a new playlist to the service and, when the service holds a different but matching
     * playlist object, carries its current track and state over so playback is not lost.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist is the very object the screen already holds, no index
                // needs carrying; only the state copy and the hand-off below run.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing some other playlist keeps it: the method returns without
                    // calling setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is reused if it still points at the playing item.
                    // Otherwise the item is looked up in the new list, first by item and then by
                    // URI; for example, with the playing item moved from row 4 to row 6, the
                    // lookup yields 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is not found, -1, fails isValidIndex, and the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state, so the UI checks on the new list see the
                // real state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static String getEventName() {
        // Gives "radio_event".
        return ("Radio").toLowerCase() + "_event";
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // Dialog 2 shows the track info; its view is kept in a field so onPrepareDialog
                // can fill it each time the dialog opens.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear the flag, so the dialog does
                                        // not come back after recreation.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case 3:
                // Dialog 3 is an indeterminate progress dialog shown while metadata is fetched;
                // cancelling it cancels the task and removes the dialog, so the next showDialog(3)
                // builds it anew.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 takes the stored track info fields each time it is shown.
        if (id == 2) {

            // update views on every display
            View view = trackInfoView;

            if (showingTrackInfo && view != null) {

                TextView textView = null;
                View horizontalLineView = null;
                View headingView = null;

                // title
                textView = (TextView) view.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    String text = trackInfoTitle;
                    if (text == null || text.length() == 0)
                        text = getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                // artist
                headingView = view.findViewById(R.id.artist_heading);
                horizontalLineView = view.findViewById(R.id.artist_line);
                textView = (TextView) view.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, shoutcast, description) hides its
                // heading, line and text together when its value is empty, and shows all three
                // when it has a value.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    // hide
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (horizontalLineView != null)
                        horizontalLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    // show
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (horizontalLineView != null)
                        horizontalLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // album
                headingView = view.findViewById(R.id.album_heading);
                horizontalLineView = view.findViewById(R.id.album_line);
                textView = (TextView) view.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    // hide
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (horizontalLineView != null)
                        horizontalLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    // show
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (horizontalLineView != null)
                        horizontalLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // year
                headingView = view.findViewById(R.id.year_heading);
                horizontalLineView = view.findViewById(R.id.year_line);
                textView = (TextView) view.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    // hide
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (horizontalLineView != null)
                        horizontalLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    // show
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (horizontalLineView != null)
                        horizontalLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // shoutcast data
                headingView = view.findViewById(R.id.shoutcast_heading);
                horizontalLineView = view.findViewById(R.id.shoutcast_line);
                textView = (TextView) view.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    // hide
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (horizontalLineView != null)
                        horizontalLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    // show
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (horizontalLineView != null)
                        horizontalLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // description
                headingView = view.findViewById(R.id.description_heading);
                horizontalLineView = view.findViewById(R.id.description_line);
                textView = (TextView) view.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    // hide
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (horizontalLineView != null)
                        horizontalLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);

                } else {
                    // show
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (horizontalLineView != null)
                        horizontalLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the view
                        // has been laid out with the new text; it is only applied here, when a
                        // description is shown.
                        final ScrollView scrollView =
                                (ScrollView) view.findViewById(R.id.scrollview);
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
            }

        } else if (id == 3) {

            // Opening dialog 3 starts the fetch: live streams get stream statistics, assets are
            // read through a file descriptor, and other items go through StreamInfoTask; with no
            // pending item the dialog is just dismissed.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {

                    // only load new metadata if we have a new URL
                    if (hasNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        StreamInfoTask2.DownloadListener2
                                onItemReadyListener =
                                new StreamInfoTask2.DownloadListener2() {
                                    @Override
                                    public void onStreamStats(StreamStats stats) {
                                        onItemReady(trackItem, stats);
                                    }

                                    @Override
                                    public void onError(String uri, int code) {
                                        // Only IO and parse errors mark the URI as bad; other
                                        // error codes allow a retry next time.
                                        if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
                                            lastBadHtml = uri;
                                        // Error path: the fetch state is cleared, the progress
                                        // dialog is removed and a toast says the info could not be
                                        // loaded.
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                        removeDialog(3);
                                        Toast.makeText(Radio252371.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }

                                    private void onItemReady(AudioItem trackItem, StreamStats stats) {
                                        if (trackItem != null) {
                                            showTrackInfo(trackItem, stats);
                                        } else {
                                            pendingTrackItem = null;
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        Radio252371.this.removeDialog(3);
                                                        Toast.makeText(Radio252371.this,
                                                                R.string.track_has_no_metadata,
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                };
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(onItemReadyListener);
                        // The task is kept in trackInfoTask so cancelling the dialog or destroying
                        // the activity can stop it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(trackItem.uri);
                        return;
                    }
                    showTrackInfo(trackItem, StreamStats.empty());
                    return;
                }

                pendingTrackItem = trackItem;
                TrackInfoListener onItemReadyListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // Null info is turned into a null item, so the no-metadata path below
                        // runs.
                        onItemReady(info != null ? trackItem : null, info);
                    }

                    private void onItemReady(AudioItem trackItem, TrackInfo info) {
                        if (trackItem != null) {
                            showTrackInfo(trackItem, info);
                        } else {
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Radio252371.this.removeDialog(3);
                                        Toast.makeText(Radio252371.this,
                                                R.string.track_has_no_metadata,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                };
                // Asset tracks are read from the APK; the playlist folder, if any, prefixes the
                // URI, so folder "audio" and URI "a.mp3" open "audio/a.mp3".
                if (trackItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(onItemReadyListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String assetFilePath = trackItem.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        if (audioFolder != null && !"".equals(audioFolder))
                            assetFilePath = audioFolder + "/" + assetFilePath;
                        assetInfoTask.execute(getAssets().openFd(assetFilePath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    Radio252371.this.removeDialog(3);
                                    Toast.makeText(Radio252371.this,
                                            R.string.track_has_no_metadata,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    return;
                }
                // All remaining items are fetched by URI with StreamInfoTask.
                StreamInfoTask mediaInfoTask = new StreamInfoTask(onItemReadyListener);
                trackInfoTask = mediaInfoTask;
                mediaInfoTask.execute(trackItem.uri);
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed through the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            Radio252371.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    private boolean hasNewHtml(String htmlUrl) {
        // make sure we have a new URL
        return htmlUrl != null
                && !htmlUrl.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem trackItem, final TrackInfo info) {
        // Stream statistics are used only when the info object is a StreamStats; tag info from a
        // file leaves stats null.
        final StreamStats stats = info instanceof StreamStats ? (StreamStats) info : null;
        // The fetch is over, so its handles are cleared at once; the UI work is posted through the
        // handler.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    Radio252371.this.removeDialog(3);

                    String shoutcastText = "";
                    // Only non-null stats that are not the StreamStats.empty() instance add the
                    // song line and the listener block.
                    if (stats != null && stats != StreamStats.empty()) {
                        String eol = System.getProperty("line.separator");

                        // A stream with a song title gets "Station" + two line separators + "Song"
                        // as its title; without one, the item title alone is used.
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title;
                            trackInfoTitle = trackInfoTitle + eol + eol + stats.getSongTitle();
                        } else
                            trackInfoTitle = trackItem.title;

                        // A non-zero status picks the online text, 0 the offline one; each
                        // statistics line ends with the system line separator except the last, the
                        // bitrate.
                        int statusId = stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        shoutcastText = getString(statusId) + eol;
                        shoutcastText += getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners) + eol;
                        shoutcastText += getString(R.string.metadata_peak_listeners,
                                stats.peakListeners) + eol;
                        shoutcastText += getString(R.string.metadata_max_listeners,
                                stats.maxListeners) + eol;
                        shoutcastText += getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    // These come from a file's tags (blank for a stream), so values from an
                    // earlier track never show in this one.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = trackItem.description;
                    // A new track's info always opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The info dialog opens only after the fields are set, so onPrepareDialog sees
                    // them.
                    Radio252371.this.showDialog(2);
                    hasNewHtml(trackItem.uri);
                }
            });
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE gives
        // false.
        return tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Write-settings access needs a runtime check only from API 23 (M) on; older versions
        // always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else {
            return true;
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or with an empty name; otherwise the service's cache
        // path for the name is checked on disk.
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream and, for type 1 only, that the device has telephony;
     * each failure shows a toast instead of starting SetRingtoneService.
     */
    private void startSetRingtoneService(int itemIndex, int ringtoneType) {
        // external storage is needed to save the sound
        if (!isExternalStorageMounted()) {
            // getRingtoneTypeName only knows types 1, 2 and 4, which are the only values its
            // callers pass.
            String text = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem trackItem = null;
            if (playlist.isValidIndex(itemIndex)) {
                trackItem = playlist.getItem(itemIndex);
            }
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                } else {
                    // ringtones need a phone
                    if (!hasTelephony()
                            && ringtoneType == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder for locating its file,
                        // and the sound type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        // type is ringtone, notification, or alarm
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // The same listener is used for OK and Cancel and tells them apart by the button value;
        // dismissing the dialog with back calls cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing this screen's playlist; in every other case
        // play shows, so exactly one of the two is visible.
        boolean displayPause = playing && isPlayingThisPlaylist();

        // The buttons are looked up again if onCreate did not find them.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            // visible button is the opposite
            if (displayPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (displayPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Row entries use the row position as the item id and the group id as the action, as
        // onCreateItemContextMenu adds them; id -1 goes straight to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            // Group 6 stores the row as the pending item and opens dialog 3, whose onPrepareDialog
            // starts the metadata fetch.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Groups 1 to 3 set the row as ringtone, notification or alarm sound, but only
                // when that option is on; without write access, the settings request comes first
                // and the action resumes in onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setTrackAsSound(1, itemId);
                    else
                        requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setTrackAsSound(2, itemId);
                    else
                        requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setTrackAsSound(3, itemId);
                    else
                        requestWriteSettings(3, itemId);
                }
                break;
            case 4:
                // Builds the same share text as the menu's share item, but for the chosen row.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String nowPlaying = buildNowPlayingText(trackItem);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, defaultAccentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 11:
                // download the track, then play it
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();

                        Playlist pl = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX",
                                itemId);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (pl != null)
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", pl.id);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252371_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the player reload the saved playlist file
                        // through the manager.
                        Intent loadIntent = Radio252371_PlaylistManager.createLoadIntent(this,
                                "Radio252371_playlist.json");
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));

                        // make intent into a pending intent
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(
                                        trackItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                intent = new Intent(
                                        "com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Group 12 downloads without playing, through the bound cache service if
                        // present or else with a DOWNLOAD intent whose AUTOPLAY is false.
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(trackItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Group 13 cancels a download only when the cache service is bound; there is no
                // intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row.
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Groups 16 and 17 pause or stop only when the row is the current track of the
                // playlist the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Group 18 stops playback if the row is playing and resets its cached size to 0
                // when the cache service is bound; the list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setSize(playlist.getUri(itemId), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Group 19 deletes the row's cached file, through the bound service or with a
                // DELETE intent.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        } else {
                            cacheService.delete(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void playTrackAt(int playlistIndex) {
        if (playlist != null) {
            // The current index moves even if the play request below is not sent.
            playlist.setCurrentIndex(playlistIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no service, nothing is played.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(playlistIndex) : null;
        if (item != null && audioService != null) {
            // The service gets the playlist before the PLAY intent, so the index in the intent
            // points into the right list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            i.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX",
                    playlistIndex);
            startService(i);

            // Clearing the cached title view makes refreshPlaybackUi write the new track's title.
            trackTitleView = null;
            // Without a binding, the same play intent is used to bind, and onServiceConnected then
            // refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands the screen's playlist to the service and asks it to play the
                    // current index, or 0 with no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent i = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        i.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        i.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        startService(i);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // Previous and next go to the service only when it plays this playlist;
                    // otherwise the screen's own index moves and the list is redrawn to show it.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(
                                audioService.getPreviousAction(),
                                null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(
                                audioService.getNextAction(),
                                null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                    if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat: {
                    // A missing mode counts as OFF; each press steps OFF to ONE_TRACK, ONE_TRACK
                    // to ALL_TRACKS, and ALL_TRACKS back to OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            applyRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * -1 takes the toolbar theme's control colour. With no theme the previous controlColor stays.
     * The buttons are tinted with SRC_IN, which keeps each icon's shape and replaces its colour.
     */
    private void applyToolbarColors(int color) {
        // The theme's toolbar text colour becomes the control colour only when a toolbar theme is
        // set.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));

                // apply default
                controlColor = color;
            }
        } else {
            controlColor = color;
        }

        // apply default
        secondaryControlColor = controlColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryControlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
        }

        // color filter on buttons
        ImageView playImage = (ImageView) findViewById(R.id.play);
        // Play, pause and stop are tinted, and the title and time texts recoloured, with the same
        // control colour.
        if (playImage != null) {
            playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(controlColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(controlColor);
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTimeText(String text) {
        // Looks the label up once; the cached reference is kept for blinking and posting.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view check, so the title is saved and restored even
        // when no view exists yet.
        this.statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlink() {
        // Stopping the timer could leave the label hidden in the middle of a blink, so it is made
        // visible again.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetSeekBar() {
        // Sets the bar to 0 and the label to "0:00", as after a stop.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void requestWriteSettings(
            int ringtoneType, int itemIndex) {

        // The request is stored before the dialog, because the answer arrives later in
        // onActivityResult.
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system write-settings screen for this package with
                                // request code 50; any other button clears the pending request.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    // Dismissing the dialog clears the pending request too.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void setTrackAsSound(int ringtoneType, int itemIndex) {

        // Stored first, so the rationale dialog and the permission result both know what to
        // resume.
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

        // Setting a sound needs write access to external storage; without it, the rationale dialog
        // or the system prompt comes first, and onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // show the rationale before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String manifestPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                        // The request code is the stored sound type (1 to 3),
                                        // which onRequestPermissionsResult maps back to a service
                                        // type.
                                        ActivityCompat.requestPermissions(Radio252371.this,
                                                new String[]{manifestPermission},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Without a rationale to show, the system prompt is requested right away with the
                // sound type as its code.
                String manifestPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(Radio252371.this,
                        new String[]{manifestPermission},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                case 1:
                    startSetRingtoneService(itemIndex, 1);
                    break;
                case 2:
                    startSetRingtoneService(itemIndex, 2);
                    break;
                case 3:
                    startSetRingtoneService(itemIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private String getRingtoneTypeName(int type) {
        String name = "";
        // Any type other than 1, 2 or 4 throws IllegalArgumentException.
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist only if it has none, or already holds a
                // matching one; a service playing some other playlist is left alone.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Repeat keeps the current list's mode and shuffle is re-read on every load,
                // whatever the stored playlist held.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // The loaded list is read through the manager's static slot, since the broadcast
                // carries no playlist; a null result leaves the screen unchanged.
                Playlist loaded = Radio252371_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync comes before the adapter update and save, so the new list already
                    // carries the service's current track when it is shown and written.
                    syncServicePlaylist(playlist);
                    setupRecycler();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Blinks the time label if the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built again from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that there is no save here, because the manager
                // saves after expanding, and the spinner stops even when no playlist came back.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist expanded = Radio252371_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecycler();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev542436.app514676.Radio252371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.Radio252371.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws for an unknown name; only
                // ERROR_EXPANDING stops the spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshSpinner();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen only follows its own
            // playback.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {

                    // Preparing shows the new title, switches to the pause button and resets the
                    // progress to 0.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Stopped clears a real title, but leaves the no_track placeholder in
                        // place.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing runs refreshPlaybackUi, which also restarts the progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position reads as 0 and shows "0:00".
                    int current = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(current);
                    setTimeText(TimeFormatter.format(current));
                } else {
                    int current = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(current));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While the service is stopped, a real
                // title is cleared instead: with statusText "Song", the new text becomes "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // a stopped player only clears a real title
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                // Service errors take the title line's place.
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // invalid item index means don't play
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // no menu items without a valid playlist entry
        if (playlist == null
                || !playlist.isValidIndex(position))
            return;

        AudioItem trackItem = playlist.getItem(position);
        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            menu.add(6, position,
                    Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony; the other entries depend only on their flags.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position,
                    Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position,
                    Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position,
                    Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position,
                    Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Runs in the background and brings cache entries in line with the files on disk and the
     * player's state; the activity field must be set before execute, and the result is a Boolean
     * telling whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Radio252371 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... params) {

            Playlist playlist = activity.playlist;
            boolean modified = false;

            if (playlist != null
                    && activity.cacheService != null) {

                // When caching is disabled, cached files count as missing, so their flags are
                // cleared.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // When the service plays a different playlist, the empty AudioItem stands for
                    // the current item, so no row here matches it.
                    boolean isPlaylistCurrent = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlaylistCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int playlistCount = activity.playlist.size();
                    // isCancelled is checked on each pass, so cancelling in onStop ends the loop
                    // at the next row.
                    for (int i = 0;
                         i < playlistCount && !isCancelled();
                         i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null)
                            continue;
                        String key = trackItem.uri;
                        boolean isCurrentItem = trackItem.isSameAs(currentAudioItem);
                        if (activity.cacheService.hasEntry(key)) {

                            CacheItem cacheItem = activity.cacheService.getItem(key);

                            // clear items marked as cached whose file is gone
                            if (cacheItem.cached) {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setFlag(key, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setFlag(key, true);
                                } else {
                                    activity.cacheService.setState(key,
                                            CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            CacheItem.CacheState curState = cacheItem.state;
                            // With auto-download on, QUEUED downloadable non-stream rows start
                            // downloading; PLAYING or STREAMING rows that are not the service's
                            // current track become STOPPED.
                            if (autoDownload
                                    && curState == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isDownloadable()
                                        && !trackItem.type.isLiveStream())
                                    activity.cacheService.download(trackItem.uri);
                            } else if ((curState == CacheItem.CacheState.PLAYING
                                    || curState == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylistCurrent || !isCurrentItem)) {
                                activity.cacheService.setState(
                                        key,
                                        CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // mirror the player state on the current item
                        if (isPlaylistCurrent && isCurrentItem) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setState(key, newState);
                            modified = true;
                        }
                    }
                } else {
                    // Without a service, only the cached flags and DOWNLOADED entries are checked
                    // against the files.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0;
                         i < playlistCount && !isCancelled();
                         i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null)
                            continue;
                        String key = trackItem.uri;
                        if (!activity.cacheService.hasEntry(key))
                            continue;

                        CacheItem cacheItem = activity.cacheService.getItem(key);

                        if (cacheItem.cached) {
                            if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                continue;
                            activity.cacheService.setFlag(key, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.cacheService.setFlag(key, true);
                            } else {
                                activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                            }
                        }
                        modified = true;
                    }
                }
            }
            return modified;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled()) {
                boolean modified = (Boolean) result;
                if (modified) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                        if (a != null)
                            a.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds "Title (artist, album, year)" with only the parts that exist; for example title
     * "Song", artist "A", year "1999" gives "Song (A, 1999)". Remote items get a space and their
     * URI added, items without a title use the URI alone, and the result is formatted into the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {

        String message = "";

        if (item != null) {

            String titleText = item.title;
            if ((titleText != null) && (titleText.length() > 0)) {

                boolean hasArtist = false;
                String artistText = item.artist;
                if (artistText != null && artistText.length() > 0)
                    hasArtist = true;

                boolean hasAlbum = false;
                String albumText = item.album;
                if (albumText != null && albumText.length() > 0)
                    hasAlbum = true;

                boolean hasYear = false;
                String yearText = item.year;
                if (yearText != null && yearText.length() > 0)
                    hasYear = true;

                if (hasArtist
                        || hasAlbum
                        || hasYear) {
                    String details = titleText + " (";
                    if (hasArtist) {
                        details += artistText;
                        if (hasAlbum) {
                            details += ", ";
                            details += albumText;
                        }
                        if (hasYear) {
                            details += ", ";
                            details += yearText;
                        }
                    } else if (hasAlbum) {
                        details += albumText;
                        if (hasYear) {
                            details += ", ";
                            details += yearText;
                        }
                    } else if (hasYear) {
                        details += yearText;
                    }
                    titleText = details + ")";
                }

                if (item.isRemote()) {
                    String desc = titleText;
                    // The space is added only when there is text before the URI.
                    if (desc.length() > 0)
                        desc = desc + " ";
                    desc += item.uri;
                    message = desc;
                } else {
                    message = titleText;
                }
            } else {
                // A null or empty URI leaves the message empty.
                String desc = item.uri;
                if (desc != null && desc.length() > 0) {
                    message = item.uri;
                }
            }

        }

        return getString(R.string.listening_to, message);
    }

}
