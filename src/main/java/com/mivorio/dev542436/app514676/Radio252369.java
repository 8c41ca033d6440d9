/*
 * Runs a radio playlist screen: it gets a playlist of tracks, lists it in a RecyclerView and
 * drives a bound AudioService by starting it with play, pause, stop, previous and next Intents.
 * The playlist is either built straight from resource arrays or, when Playlist.isExpandable says
 * so, loaded, expanded and saved by Radio252369_PlaylistManager, which answers with local
 * broadcasts that PlaylistManagerReceiver handles. AudioServiceReceiver maps the service's state,
 * position and now-playing broadcasts onto the buttons, title and time, but only while the service
 * plays a playlist matching this one. onStart binds the service and registers the receivers, and
 * onStop undoes both.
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
import android.support.v4.view.MenuItemCompat;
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

public class Radio252369 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean retainEnabled = true;
    /**
     * One checker is shared by every instance of this activity. isParentReachable asks it with the
     * key "material" and this activity's own context.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The refresh menu item, captured in onCreateOptionsMenu only when needRefresh is set. It
     * stays null before the menu exists or when refresh is hidden, so startRefreshProgress and
     * stopRefreshProgress must cope with null and fall back to the startProgressWhenReady flag.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh progress request that arrived before the menu item existed.
     * onCreateOptionsMenu acts on it, and it is written to the instance state so a recreated
     * activity shows the spinner again.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it to true only on
     * the expandable-playlist paths, and it is carried across recreation in the saved state.
     */
    private boolean needRefresh;

    /**
     * The last text given to setTitleText, kept even when the title view is missing. It is saved
     * in the instance state, and on a Stopped state it is compared against the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;

    /**
     * The trackInfo fields hold what the track info dialog shows, so that onPrepareDialog can
     * refill the dialog after the activity is recreated. Each field is written to the Bundle in
     * onSaveInstanceState and read back under the same key in onCreate.
     */
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's ScrollView. onSaveInstanceState reads it from the live view,
     * onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * The track whose information is being fetched. A non-null value tells the progress dialog's
     * onPrepareDialog which track to query. It is saved as a Parcelable, so a recreated activity
     * can start the fetch again.
     */
    AudioItem pendingTrack;

    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it, and
     * every completion path sets it back to null.
     */
    TrackInfoTask pendingInfoTask;

    /**
     * The last live-stream URL whose stats could not be read. It is volatile because task
     * callbacks write it. isNewBadUrl compares against it so that a URL that failed is not queried
     * twice in a row.
     */
    volatile String lastBadUrl;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * A cache reconciliation task. onStop cancels it and drops the reference so that its result is
     * not applied to a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Display rotation as read in onCreate, or -1 when the default display was not available.
     */
    private int displayRotation = -1;

    /**
     * Returning from the stopped state refreshes the ad and, for an expandable playlist, asks the
     * manager what it last did. EXPANDED triggers a fresh expansion. SAVED reloads the saved file
     * with a 24 hour limit, 24*60*60*1000 = 86,400,000 ms. Any other status leaves the current
     * playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio252369_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); //24 hours
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared parentChecker with this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A swatch of -1 means no swatch color is available. The panel background then keeps its
     * previous color, but applyToolbarColor still runs with the given text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout panel = (LinearLayout)findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252369_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Inflates audio_main, which must contain the recycler, music_controls, contentAdLayout and
     * the control ids that onCreate and the lookups below search for.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private Playlist playlist;

    /**
     * Cleared to null when the cache service disconnects.
     */
    private TrackInfoLoader cacheBinding;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;

    /**
     * These two fields carry a ringtone, notification or alarm request across the permission
     * dialogs and the system settings screen. -1 in either field means no request is pending, and
     * every branch that ends or abandons a request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Both colors start at the same fixed value and are overwritten when onCreate calls
     * applyToolbarColor.
     */
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;
    private int toolbarSwatchColor;

    /**
     * serviceBinding stops onStart from calling bindService a second time while a bind is still
     * pending. onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the item context menu. Only share starts out true, so by default the
     * menu offers track info and share, and the ringtone, notification and alarm branches in
     * onContextItemSelected stay idle.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Toggled by the blinker on every tick so that the time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean timeVisible = false;

    /**
     * Main-thread handler. Dialog removal and the track info display are posted through it, so
     * they run after the current dialog or task callback has returned.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching Intent's "AutoPlayTrack" extra, or -1 for none. Whichever
     * comes first, the service connection or refreshList, consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * When the bind completes, the service reference is taken, the controls are synchronised and
     * any pending autoplay is started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service instance, so the service's methods and
            // its public playerType field are called directly from here on.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // when paused, the time display blinks
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // When the service already holds a playlist that isSamePlaylist accepts, the activity
            // adopts the service's object, so the list shows the service's current index and
            // state. An empty or missing service playlist is replaced by the activity's own.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Marks the service with player type 3, the same value onStart sends in
                        // its PLAYER_TYPE extra, and turns off the service's autoplay so that
                        // nothing starts until a track is explicitly played.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A specific track requested by the launching Intent takes priority over
                // autoPlayPending, which plays index 0. Both are cleared here so refreshList does
                // not start the same track again.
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
        @Override public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service loads its manifest file and switches to this screen's content
     * file. Disconnect clears both the bound flag and cacheBinding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.preload(CACHE_MANIFEST_NAME);
            cacheService.switchTo(CACHE_CONTENT_TYPE);
        }
        @Override public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    private boolean cacheBound;

    /**
     * Repeat and shuffle modes are stored in this named preference file. The scroll position and
     * player state use getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * File names handed to the cache service on connect: the shared manifest and this screen's own
     * content file.
     */
    private static final String CACHE_MANIFEST_NAME = "audio_cache.dat";

    private static final String CACHE_CONTENT_TYPE = "Radio252369_cache.dat";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PLAYER_STATE = "playerState";
    private static final String LIST_INDEX = "listIndex";

    /**
     * Saved playlist file used by load, expand and save requests, and by the reload PendingIntent
     * built for download-then-play.
     */
    private static final String SAVED_PLAYLIST_MANAGER_FILENAME = "Radio252369_playlist.json";
    /**
     * Playlist name given to both the direct resource build in onCreate and the expansion config
     * in expandPlaylist.
     */
    private static final String INITIAL_PLAYLIST_NAME = "Radio252369/radio_playlist_30";

    /**
     * Instance-state keys for the refresh and status fields. They are written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    /**
     * True when the track resources call for manager-driven loading and expansion. onRestart and
     * onStop use it to decide whether to load or save through Radio252369_PlaylistManager.
     */
    private boolean playlistExpandable;

    /**
     * Builds the controls, restores the saved dialog and refresh state, then picks the playlist
     * source. If the manager is idle, an expandable playlist is requested from it and any other
     * playlist is built from resources at once. If the manager is busy, its broadcasts will
     * deliver the result later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252369_activity_title);
        // The control bar arrives as a ViewStub that is inflated with radio_controls. An inflate
        // that returns null hides the stub instead of leaving empty space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached yet. updateControlButtons repeats the same
        // lazy lookup, so both paths end up sharing one reference.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no accent color yet. AppInfo supplies it once, and it is later passed to
        // AppInfo.getAppName when building share text.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when a track info fetch was running at save time. It forces the playlist load below
        // to use a maximum age of 0 instead of 24 hours.
        boolean savedTrackInfoShowing = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); //null if no track info was being fetched
            if (pendingTrack != null) {
                savedTrackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the saved status text back into the title view so the bar does not go blank
            // after rotation.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);

        }

        // Autoplay is read only on a fresh start. A recreated activity, with savedInstanceState
        // present, does not replay the requested track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is neither loading nor expanding, this call decides the source. The
        // expandable branch asks the manager for the saved file, and the reply arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
        if (!Radio252369_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252369_track_types, R.array.Radio252369_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 0 when a track info dialog or fetch is being restored, and
                // otherwise 86,400,000 ms, which is 24 hours.
                loadPlaylist(trackInfoShowing || savedTrackInfoShowing ? 0 : 24 * 60 * 60 * 1000); //24 hours
            } else {
                // For a non-expandable playlist, the four resource arrays (files, titles,
                // descriptions, types) are combined into a playlist right away. It takes the
                // current shuffle mode, repeat OFF and this class as owner, and refreshList shows
                // it.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = INITIAL_PLAYLIST_NAME;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio252369_track_files,
                        R.array.Radio252369_track_titles, R.array.Radio252369_track_descriptions,
                        R.array.Radio252369_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // While the manager is busy, the saved flags are kept on recreation and are recomputed
            // only on a fresh start. An expansion in progress shows the refresh spinner, deferred
            // if the menu does not exist yet.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252369_track_types, R.array.Radio252369_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio252369_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        super.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor derive the control color from the toolbar theme, because no
        // swatch is known yet.
        applyToolbarColor(-1);
    }

    /**
     * Chooses the color of the player controls. A hint of -1 reads the text color of the theme
     * named by the toolbar_theme attribute, or keeps the previous color if the theme is 0. Any
     * other hint is used as given. Play, pause and stop are tinted with SRC_IN, so only their
     * shapes take the color, and the title and time text get it as well.
     */
    private void applyToolbarColor(int textColorHint) {
        if (textColorHint == -1) {
            final int preference = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (preference != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, preference));
            }
        } else {
            toolbarColor = textColorHint;
        }
        toolbarTextColor = toolbarColor;
        int preference = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (preference != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, preference), toolbarColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Dialog ids for the managed showDialog and removeDialog calls: 2 shows the collected track
     * details, and 3 is the progress dialog that starts the fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_AUDIO_PROGRESS = 3;

    /**
     * Creates the two managed dialogs once. The track info layout is kept in trackInfoView so
     * onPrepareDialog can fill it on each showing, and both OK and cancel clear trackInfoShowing
     * so a later recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater information = LayoutInflater.from(this);
                trackInfoView = information.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            case DIALOG_AUDIO_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only tears down state when a task is running. The task is
                        // interrupted and the dialog removed, so the next showDialog builds a
                        // fresh one.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_AUDIO_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * True only for a non-null URL that differs from the last failed one. For example, if a stream
     * URL failed with an IO error, the next request for the same URL gets false, and empty stats
     * are shown without a new download.
     */
    private boolean isNewBadUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Runs every time a managed dialog is about to show. For track info it fills the views from
     * the trackInfo fields. For the progress dialog it starts the fetch for pendingTrack, choosing
     * a stream stats task, an asset tag reader or a stream tag reader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing to fill when the dialog was not opened through showTrackInfo or its
                // layout was never inflated.
                if (!trackInfoShowing || trackInfoView == null) {
                    break;
                }
                final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a separator line and a text view. All three
                // are shown only for a non-empty value and are hidden with GONE otherwise, so
                // empty sections take no space. Album, year, shoutcast and description follow the
                // same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)  artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)  artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)  albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)  albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)  yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)  yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)  shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)  shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)  descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted because the text has only just been set and has no
                        // layout yet. Scrolling immediately would clamp against the old content
                        // height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                break;
            }
            case DIALOG_AUDIO_PROGRESS: {
                final AudioItem track = pendingTrack;
                // No pending track, for example after a cancelled or finished fetch. The removal
                // is posted so that it runs after this prepare call returns instead of inside it.
                if (track == null) {
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_AUDIO_PROGRESS);
                        }
                    });
                    return;
                }
                // Live streams are asked for stream stats, unless the same URL failed last time.
                // In that case the empty stats object is shown at once, which yields just the
                // title.
                if (track.type.isLiveStream()) {
                    if (isNewBadUrl(track.uri)) {
                        pendingTrack = track;
                        StreamInfoTask2.DownloadListener2 streamListener = new StreamInfoTask2.DownloadListener2() {
                            @Override
                            public void onError(String uri, int code) {
                                // Only IO and parse errors mark the URL as bad. Other error codes
                                // leave lastBadUrl unchanged, so the next request retries.
                                if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
                                    lastBadUrl = uri;
                                pendingInfoTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_AUDIO_PROGRESS);
                                Toast.makeText(Radio252369.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onStreamStats(final StreamStats info) {
                                pendingInfoTask = null;
                                pendingTrack = null;
                                // A null result or the shared empty stats object, compared by
                                // reference, also marks the URL. showTrackInfo is still called,
                                // and it then shows only the track's own title and description.
                                if (info == null || info == StreamStats.empty()) {
                                    // remember the url so its info isn't requested again
                                    lastBadUrl = track.uri;
                                }
                                showTrackInfo(track, info);
                            }
                        };
                        StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
                        pendingInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, StreamStats.empty());
                    }
                } else {
                    // Non-stream tracks are read for tags. The listener removes the progress
                    // dialog itself when no info came back, because showTrackInfo is not called in
                    // that case.
                    pendingTrack = track;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            pendingInfoTask = null;
                            pendingTrack = null;
                            if (info != null) {
                                showTrackInfo(track, info);
                            } else {
                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_AUDIO_PROGRESS);
                                    }
                                });
                            }
                        }
                    };
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingInfoTask = assetTask;
                        try {
                            String filename = track.uri;
                            String subdir = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder joined to the track URI when
                            // the folder is set. For example, folder "radio" and URI "a.mp3" give
                            // "radio/a.mp3", while an empty or null folder uses "a.mp3" alone.
                            String path = (subdir != null && ! "".equals(subdir) ? (subdir + '/' + filename) : filename);
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_AUDIO_PROGRESS);
                                }
                            });
                        }
                    } else {
                        StreamInfoTask infoTask = new StreamInfoTask(listener);
                        pendingInfoTask = infoTask;
                        infoTask.execute(new String[]{track.uri});
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Copies the fetched details into the trackInfo fields and shows the info dialog on the main
     * thread. Tags that are StreamStats add the live title and listener figures, while plain
     * TrackInfo supplies artist, album and year.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo tags) {
        final StreamStats info = tags instanceof StreamStats ? (StreamStats) tags : null;
        pendingInfoTask = null;
        pendingTrack = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_AUDIO_PROGRESS);
                // For example, track title "Jazz" with live song "Blue" becomes "Jazz", two line
                // separators, then "Blue". An empty song title keeps just "Jazz". The shoutcast
                // text stacks status, listeners, peak, maximum and bitrate on separate lines.
                if (info != null && info != StreamStats.empty()) {
                    String eol = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = track.title + eol + eol + info.getSongTitle();
                    } else {
                        trackInfoTitle = track.title;
                    }

                    trackInfoShoutcast =
                            getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                    getString(R.string.metadata_bitrate, info.bitrate);

                } else {
                    trackInfoTitle = track.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year come from a file's tags; a stream has none, so those
                // sections are hidden for it. The scroll restarts at the top.
                trackInfoArtist = tags != null ? tags.artist : "";
                trackInfoAlbum = tags != null ? tags.album : "";
                trackInfoYear = tags != null ? tags.year : "";
                trackInfoDescription = track.description;
                trackInfoScrollY = 0;

                // trackInfoShowing must be set before showDialog, because onPrepareDialog skips
                // filling the views while it is false.
                trackInfoShowing = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Share is either forced into the action bar with its icon or removed from the menu. Refresh
     * is kept only when needRefresh is set, and a deferred spinner request is carried out now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)  {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the items handled here. Shuffle items change the mode but leave result
     * false, so the base class also receives them, as it does all unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position and player state are saved before the playlist is replaced
                // by a fresh expansion.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                String listeningToText = "";
                // The share text is taken from the service's current track when there is one: its
                // now-playing text, unless that is the no_track placeholder, followed by the
                // stream URI for remote tracks. Otherwise the activity playlist's current item is
                // used, and the app name is the final fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, currentTrackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()){
                        if (listeningToText.length() > 0)  listeningToText += ' ';
                        listeningToText += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningToText = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopService);
                }
                result = true;
                break;
            // Repeat items act only when a playlist exists. setRepeatMode is passed null, so no
            // toast appears when the mode is chosen from the menu.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The info task is cancelled and audioService dropped, so that late callbacks and receivers
     * see no service.
     */
    @Override
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is handing over an instance. onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Besides the trackInfo fields, the dialog's live scroll offset is read here, but only while
     * the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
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
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Shows the playback position once a second while the service reports playing. It reposts
     * itself through the seek bar when there is one and through the time text otherwise. A
     * position of -1 is shown as "0:00", and it stops reposting as soon as playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    seekBar.setProgress(position);
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Binds the audio service unless a bind exists or is in progress, then registers the three
     * local receivers that onStop unregisters. updatePlaybackUi runs at the end, and it does
     * nothing while audioService is still null.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            // The same player type value, 3, that the rest of this activity writes into the
            // service's playerType field.
            playerIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);

            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) { //register receivers again if/when they are unregistered
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) { //register receivers again if/when they are unregistered
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) { //register receivers again if/when they are unregistered
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252369.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252369.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252369.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * An expandable playlist is saved only when the manager is not already saving or expanding, so
     * that two writes to the same file do not overlap. The rest undoes onStart: the task, blinker,
     * bind, receivers and progress callbacks. titleText and seekBar are cleared so they are looked
     * up again later.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio252369_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
            playlistReceiver  = null;
        }

        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
        }
        // A null titleText makes updatePlaybackUi set the title from the service again after the
        // next bind.
        titleText = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and asks for its current index, or 0
     * without a playlist. Previous and next go through the service while it plays this playlist.
     * Otherwise they move the local index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService == null) {
                        return;
                    }
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playService.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playService.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(playService);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case R.id.pause:
                    if (audioService != null) {
                        Intent stopService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(stopService);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopService);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent goPrevious = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(goPrevious);
                    } else if (playlist != null){
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent goNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(goNext);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the current mode and
                // confirms the change with a toast.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing
                // playlist or mode counts as OFF, so the first tap repeats the current song.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                    }
                    break;

            }
        }
    }

    /**
     * Each tick applies timeVisible and then flips it, so the time text alternates between shown
     * and hidden. The Playing, Stopped and Preparing broadcasts stop it and force the text
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                timeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = ! timeVisible;
            }
        }
    });

    /**
     * Negative positions are ignored. Any other position plays that row through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns "radio_event": the lowercased activity type with "_event" appended.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The menu group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info),
     * and the item id carries the row position. onContextItemSelected decodes both. Nothing is
     * added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem currentTrack = playlist.getItem(position);
            if (currentTrack != null) {
                menu.setHeaderTitle(currentTrack.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone is offered only on devices that hasPhoneService accepts.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Uses the item id as the row position and the group id as the action. Id -1 and unknown
     * groups go to the base class, and every handled group returns true. Groups 11 to 19 cover
     * download, cancel, play, pause, stop, cache reset and delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm first need the system write-settings permission.
            // Only once that is granted is the storage permission checked, and then the sound is
            // set.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThen(SET_RINGTONE_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThen(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThen(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;

            case 4: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        final AudioItem currentTrack = this.playlist.getItem(position);
                        if (currentTrack != null) {
                            String listeningToText = buildListeningText(currentTrack);
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) startActivity(sendIntent);
                }
                break;
            }

            // Only pendingTrack is set here. onPrepareDialog for the progress dialog picks it up
            // and starts the actual fetch.
            case 6: { // track info
                if (playlist != null) {
                    final AudioItem currentTrack = playlist.getItem(position);
                    if (currentTrack != null) {
                        pendingTrack = currentTrack;
                        showDialog(DIALOG_AUDIO_PROGRESS);
                    }
                }
                break;
            }

            // The PLAY PendingIntent, holding the index, playlist id, manager prefix, title and a
            // reload PendingIntent, is fired by the cache service once the download ends. Each
            // PendingIntent gets its own RequestCodes.next() code, because Intents that differ
            // only in extras would otherwise resolve to the same PendingIntent.
            case 11: { // download and play when done
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(position);
                    if (currentTrack != null && currentTrack.isDownloadable() && !currentTrack.type.isLiveStream()) {
                        int autoplayRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = currentTrack.title;
                        Intent autoPlayIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null,  this,  AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)  autoPlayIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
                        autoPlayIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252369_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) autoPlayIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", trackTitle);

                        Intent playlistLoad = Radio252369_PlaylistManager
                                .createLoadIntent(this, SAVED_PLAYLIST_MANAGER_FILENAME);
                        PendingIntent playlistLoadPending = PendingIntent.getService(this, RequestCodes.next(), playlistLoad, 0);
                        autoPlayIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", playlistLoadPending);

                        final PendingIntent autoPlayPending = PendingIntent.getService(this, autoplayRequestCode, autoPlayIntent, 0);
                        if (autoPlayPending != null) {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same request is sent as a DOWNLOAD Intent, with the autoplay flag
                            // and PendingIntent as extras.
                            if (cacheService != null) {
                                cacheService.startDownload(currentTrack.uri, false, true, autoPlayPending);
                            } else {
                                Intent download = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,  getApplicationContext(),  AudioCacheService.class);
                                download.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", currentTrack.uri);
                                download.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", autoPlayPending);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // download
                if (playlist != null) {
                    final AudioItem currentTrack = playlist.getItem(position);
                    if (currentTrack != null && currentTrack.isDownloadable() && !currentTrack.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent download = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,  getApplicationContext(),  AudioCacheService.class);
                            download.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", currentTrack.uri);
                            download.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(download);
                        } else {
                            cacheService.download(currentTrack.uri);
                        }
                    }
                }
                break;
            }
            case 13: { // cancel download
                if (playlist != null && cacheService != null) {
                    final AudioItem currentTrack = playlist.getItem(position);
                    if (currentTrack != null) {
                        cacheService.cancelDownload(currentTrack.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row, just as a normal tap does.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the service's current track within a
            // playlist that matches this one, so that a menu on another row cannot pause unrelated
            // playback.
            case 16: { // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseService);
                }
                break;
            }
            case 17: { // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopService);
                }
                break;
            }
            // If the row is playing, playback is stopped before its cache size is reset to 0.
            // Otherwise only the size is reset, and that needs a bound cache service. The list is
            // redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean needsAdapterRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(position), 0);
                        }
                        needsAdapterRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(position), 0);
                        needsAdapterRefresh = true;
                    }
                    if (needsAdapterRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // delete downloaded file
                if (playlist != null) {
                    final AudioItem currentTrack = playlist.getItem(position);
                    if (currentTrack != null) {
                        if (cacheService == null) {
                            Intent delete = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null,  getApplicationContext(),  AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", currentTrack.uri);
                            startService(delete);
                        } else {
                            cacheService.delete(currentTrack.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Request codes 1 to 3 identify the sound type through both permission flows. 50 marks the
     * return from the system write-settings screen in onActivityResult.
     */
    private final static int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private final static int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
    private final static int SET_ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Type values passed to SetRingtoneService. getRingtoneLabel maps 1, 2 and 4 to their labels.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Stores the request, then either asks for the storage permission, showing a rationale dialog
     * first when Android advises one, or acts at once if it is already granted. A request made
     * here is answered in onRequestPermissionsResult. For example, request code 2 on an allowed
     * device calls setAsRingtone with type 2 and clears the pending fields.
     */
    private void checkStoragePermissionThen(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        final int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio252369.this,
                                                new String[]{  Manifest.permission.WRITE_EXTERNAL_STORAGE  },
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{  Manifest.permission.WRITE_EXTERNAL_STORAGE  },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case SET_RINGTONE_PERMISSION_REQUEST_CODE: setAsRingtone(position, RINGTONE_TYPE_RINGTONE); break;
                case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: setAsRingtone(position, RINGTONE_TYPE_NOTIFICATION); break;
                case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE: setAsRingtone(position, RINGTONE_TYPE_ALARM); break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in order and each failure ends with a toast: external storage mounted, playlist
     * present, valid item, not a live stream, and a phone for ringtones. The work is then handed
     * to SetRingtoneService with the item, folder and type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (track == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (track.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent setRingtone = new Intent(this, SetRingtoneService.class);
        setRingtone.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", track);
        setRingtone.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtone.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtone);
    }

    /**
     * Acts on the first grant result only. An empty array means the request was cancelled. The
     * stored pendingTrackIndex supplies the row, and the pending fields are cleared afterwards for
     * every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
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
     * On return from the write-settings screen the permission is checked again. If it is now
     * granted and a request is still stored, the flow continues with the storage check. If it is
     * still denied, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionThen(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package. The answer
     * arrives through onActivityResult with code 50, and the stored request is resumed there.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            writeSettings.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                            startActivityForResult(writeSettings, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode =  -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Before Android 6.0 (API 23, M) write-settings access is not a runtime permission, so it
     * counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Drops every broadcast while the service is not playing a playlist that matches this one,
         * so that another screen's playback does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing refreshes the time and title and shows pause. Paused starts the
                    // blinker. Stopped zeroes the bar and time. Preparing shows the now-playing
                    // text and resets the position. After any state change the list is redrawn so
                    // the row markers follow.
                    case Playing:
                        updatePlaybackUi();
                        updateControlButtons(true);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:
                        updateControlButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    case Stopped:
                        // The seek bar is looked up lazily because onStop clears the reference.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        // On stop, the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                // The new position comes in milliseconds as an extra (0 when missing) and moves
                // the seek bar when present and the time text in either case.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));

                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the no_track string. With the service stopped and
                // a title other than that placeholder on screen, the new text is blanked, which
                // matches the Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                    }
                }

                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is following this playlist has to be worked out before
                // playlist is replaced, because after the swap the comparison would be made
                // against the new object.
                boolean playlistServiceMatch = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();
                Playlist newPlaylist = Radio252369_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Repeat and shuffle take the activity's current modes. A loaded file
                    // therefore never brings back its own modes.
                    playlist.repeatMode = currentRepeatMode; //restore previous settings so they apply!
                    playlist.shuffleMode = currentPlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    // After a load the playlist is written back straight away, so that the file
                    // records the activity's repeat and shuffle modes.
                    savePlaylist();

                    if (playlistServiceMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restarts the blink when the freshly loaded playlist turns out to be paused
                    // in the service.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252369.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The same steps as a load, except that the playlist is not saved here, since
                // expandPlaylist already asked the manager to save after expanding.
                boolean playlistServiceMatch = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();

                Playlist newPlaylist = Radio252369_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playlistServiceMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist was delivered.
                stopRefreshProgress();
            } else if ("com.mivorio.dev542436.app514676.Radio252369.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.Radio252369.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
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

    // Keeps the service's current track when the service already plays an equivalent playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, newPlaylist is simply handed to the service. Both callers
        // assign playlist = newPlaylist first, so the equals check compares the service's playlist
        // with the incoming one.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    // An unrelated playlist in the service ends the method early, so the service
                    // keeps playing its own list untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item. Otherwise the item is looked up in the new playlist, first as
                    // an item and then by URI, and the result is -1 when nothing matches or no
                    // item is playing.
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            newTrackIndex = newPlaylist.indexOf(track);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // Only a valid index is applied. With -1, the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The new playlist records the service's playback state, so savePlaybackState
                // later stores the right state name.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver  extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache service's entries in line with the files on disk and with current playback,
     * on a background thread. It returns whether anything changed, and onPostExecute redraws the
     * list. activity must be assigned before execute, because doInBackground reads every value
     * through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio252369 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist == null || activity.cacheService == null) {
                return changed;
            }
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            // With the service present, each cached entry whose file is gone or whose caching is
            // off loses its cached flag. DOWNLOADED entries become cached or fall back to NONE.
            // Queued downloads start when autodownload is on. Stale PLAYING or STREAMING markers
            // on tracks other than the current one become STOPPED.
            if (activity.audioService != null) {
                boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When another playlist is playing, the empty item is the reference, so that no
                // row in this playlist is treated as the current track.
                AudioItem currentTrack = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track == null) {
                        continue;
                    }
                    String fromUri = track.uri;
                    boolean isCurrentTrack = track.isSameAs(currentTrack);
                    if (activity.cacheService.hasEntry(fromUri)) {
                        CacheItem item = activity.cacheService.getItem(fromUri);
                        if (item.cached) {
                            if (! cacheEnabled || activity.cacheService == null || item.fileName == null || item.fileName.length() == 0
                                    || !new File(activity.cacheService.getCachePath(item.fileName)).exists()) {
                                changed = true;
                                activity.cacheService.setFlag(fromUri, false);
                            }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            if (! cacheEnabled || activity.cacheService == null || item.fileName == null || item.fileName.length() == 0
                                    || !new File(activity.cacheService.getCachePath(item.fileName)).exists()) {
                                activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                            } else {
                                activity.cacheService.setFlag(fromUri, true);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState itemState = item.state;
                        if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                            if (track.isDownloadable() && ! track.type.isLiveStream()) {
                                activity.cacheService.download(track.uri);
                            }
                        } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                            if (!isPlayingPlaylist || !isCurrentTrack) {
                                changed = true;
                                activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                            }
                        }
                    }
                    // The current track's entry reflects the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused. In any other state nothing is written and the
                    // track does not count as a change.
                    if (isPlayingPlaylist &&  isCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                            activity.cacheService.setState(fromUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                        } else {
                            continue;
                        }
                        changed = true;
                    }
                }
            } else {
                // Without a service, only files are reconciled. For example, a DOWNLOADED entry
                // whose file exists becomes cached, and one whose file is missing is reset to
                // NONE.
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track == null) {
                        continue;
                    }
                    String fromUri = track.uri;
                    if (activity.cacheService.hasEntry(fromUri)) {
                        CacheItem item = activity.cacheService.getItem(fromUri);
                        if (item.cached) {
                            if (cacheEnabled && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0
                                    && new File(activity.cacheService.getCachePath(item.fileName)).exists()) {
                                continue;
                            }
                            changed = true;
                            activity.cacheService.setFlag(fromUri, false);
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheEnabled && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0
                                    && new File(activity.cacheService.getCachePath(item.fileName)).exists()) {
                                changed = true;
                                activity.cacheService.setFlag(fromUri, true);
                            } else {
                                changed = true;
                                activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * The result is the boxed Boolean from doInBackground. The list is redrawn only when
         * something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final boolean changed = (Boolean) result;
            if (! isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * True only when the service is connected, a playlist exists and the service's playlist is the
     * same as this one by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The playlist index moves first, so the list highlights the row even without a service. If
     * the adapter has no item at that index or the service is missing, it stops there. Otherwise
     * the playlist is handed over, a PLAY Intent with the index is started, and, if not yet bound,
     * the service is bound with that same Intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem =  (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (trackItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent playService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playService.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
        startService(playService);
        // Nulling titleText makes updatePlaybackUi, whether run here or after the bind, set the
        // title from the service's now-playing text.
        titleText = null; //make sure it is refreshed when the service gets connected
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playService, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Does nothing until the service plays this playlist. With a current track, the title is set
     * if needed, the time shows the position, and one updater chain starts: the removal before
     * posting keeps repeated calls from stacking chains. The buttons follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService == null) {
            return;
        }
        if (!isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasCurrentTrack()) { //Preparing, Playing, Paused
            if (titleText == null) {
                setTitleText(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying() && timeText != null) {
                timeText.removeCallbacks(progressUpdater);
                timeText.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updateControlButtons(audioService.isPlaying());
    }

    /**
     * Pause is shown instead of play only when the service is playing and its playlist matches
     * this one. Both buttons are looked up lazily in case onCreate could not find them.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so that the saved state and the Stopped
     * checks still see the latest text.
     */
    private void setTitleText(String text) {
        statusText =  text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * The mode comes from the activity's playlist first, then from the service, and is SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL; //this is the default!
            }
        }
        return mode;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Devices with no telephony radio report PHONE_TYPE_NONE and are refused ringtones. A missing
     * TelephonyManager is counted as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * OK and Cancel share okListener, which tells them apart by the which argument. The separate
     * cancelListener handles dismissal by back press or touching outside.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the age limit in
     * milliseconds as an extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistLoad = new Intent("com.mivorio.dev542436.app514676.Radio252369.PlaylistManager.action.LOAD", null, this, Radio252369_PlaylistManager.class);
        playlistLoad.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_MANAGER_FILENAME);
        playlistLoad.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistLoad);
    }

    /**
     * The config playlist is placed in the manager before the service starts, so that expansion
     * begins from this name, the current shuffle mode and repeat OFF. The four resource array ids
     * tell the manager what to expand. The application context is used for the Intent. The spinner
     * runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent playlistExpand = new Intent("com.mivorio.dev542436.app514676.Radio252369.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252369_PlaylistManager.class);
        Playlist.PlaylistExpander config = new Playlist.PlaylistExpander(this);
        config.name = INITIAL_PLAYLIST_NAME;
        config.loadMode = Playlist.LoadMode.AUTOMATIC;
        config.shuffleMode = getPlaylistMode();
        config.repeatMode = Playlist.RepeatMode.OFF;
        config.ownerClassName = getClass().getName();
        Radio252369_PlaylistManager.setCurrentPlaylist(config.build());
        playlistExpand.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252369_track_files);
        playlistExpand.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252369_track_titles);
        playlistExpand.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252369_track_descriptions);
        playlistExpand.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252369_track_types);
        playlistExpand.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_MANAGER_FILENAME);
        playlistExpand.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpand);
        startRefreshProgress();
    }

    /**
     * When true, index 0 is played as soon as both a playlist and the service are available.
     */
    private boolean autoPlayPending;

    /**
     * Creates the adapter once with the radio row layout and later only swaps its playlist. It
     * then restores the saved scroll. A requested autoplay runs only when the service is stopped,
     * or paused on another playlist, so that it does not interrupt playback of this list.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252369));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request pending, it returns here and leaves autoPlayPending as
                // it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the first fully visible row that savePlaybackState stored, or to row 0 when
     * nothing was saved.
     */
    private void restoreScrollPosition() {
        int position = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            position = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, -1 becoming 0 when no row is entirely on screen,
     * together with the player state name and current index. commit writes synchronously, so the
     * values are on disk before the activity goes further.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_IPLAYLIST, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Preference key under which savePlaybackState stores the playlist's current index.
     */
    private static final String CURRENT_IPLAYLIST = "currentTrack";

    /**
     * Hands the current playlist to the manager, then asks it to write the saved file. The
     * PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent playlistSave = new Intent("com.mivorio.dev542436.app514676.Radio252369.PlaylistManager.action.SAVE", null, this, Radio252369_PlaylistManager.class);
        playlistSave.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_MANAGER_FILENAME);
        Radio252369_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSave);
    }

    /**
     * Expands the refresh item's action view to show progress. Without the item, the request is
     * kept until onCreateOptionsMenu runs.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // show the progress once the menu item exists
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        // startProgressWhenReady is cleared even without a menu item, so a progress request that
        // has not yet been shown is dropped.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE in
     * the audio preferences. A toast appears only for a non-empty message, so the menu's calls
     * with null are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's, which may be the same
     * object after adoption, and stores its name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioListPlaylistService = audioService != null ? audioService.getPlaylist() : null;
        if (audioListPlaylistService != null) {
            audioListPlaylistService.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * One Toast is reused, so quick taps replace its text instead of queueing a separate toast
     * each time.
     */
    private void showToast(String message) {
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
    /**
     * Maps type 1, 2 or 4 to its label string. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * -1 until onCreate asks AppInfo for the accent color.
     */
    int accentColor = -1;

    /**
     * Formats the track for the listening_to string. For example, title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)". A remote track then gets a space and its URI. A
     * track with an empty title uses its URI alone, and a null track gives empty text.
     */
    private String buildListeningText(AudioItem track) {
        String currentText = "";
        if (track != null) {
            String currentTrackTitle = track.title;
            if (currentTrackTitle != null && currentTrackTitle.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    currentText = currentTrackTitle + " (";
                    if (hasArtist) {
                        currentText += artist;
                        if (hasAlbum) {
                            currentText += ", " + album;
                        }
                        if (hasYear) {
                            currentText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        currentText += album;
                        if (hasYear) {
                            currentText += ", " + year;
                        }
                    } else if (hasYear) {
                        currentText += year;
                    }
                    currentText = currentText + ')';
                } else {
                    currentText += currentTrackTitle;
                }
                if (track.isRemote()) {
                    if (currentText.length() > 0) {
                        currentText += " ";
                    }
                    currentText += track.uri;
                }
            } else { //empty track title
                String currentTrackUrl = track.uri;
                if (currentTrackUrl != null && currentTrackUrl.length() > 0) {
                    currentText = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, currentText);
    }
}
