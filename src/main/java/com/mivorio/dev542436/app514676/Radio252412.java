/*
 * Runs a radio playlist screen: it lists stations in a RecyclerView, plays them through a bound
 * AudioService, and keeps a play/pause/stop bar and elapsed-time text in step with that service.
 * The playlist is either built at once from resource arrays or, when expandable, loaded, expanded
 * and saved by Radio252412_PlaylistManager through start intents, with results returned as local
 * broadcasts. onStart binds the playback service and registers three receivers, and onStop undoes
 * both and saves the playlist, so most fields are valid only between those calls. Row context
 * menus and options items share the track, set it as a system sound after permission checks, drive
 * the audio cache, or show a track-info dialog that is filled by background tasks and listener
 * classes.
 */
package com.mivorio.dev542436.app514676;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener; refreshList passes this same object three times to PlaylistAdapter.
 */
public class Radio252412 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener {
    /**
     * Set in onCreate and used by every adapter lookup; refreshList returns at once while it is
     * null.
     */
    protected RecyclerView recyclerView;
    /**
     * Also supplies the first fully visible row for savePosition and the scroll target for
     * restoreScroll.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
     * removed, so showRefresh then falls back to startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true only on the
     * expandable path and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show refresh progress made while no menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Asks for track 0 to be played; onCreate clears it, and refreshList and onServiceConnected
     * play and clear it when set.
     */
    private boolean autoPlayPending;
    /**
     * Selects the path: true means the playlist comes from the manager service as a JSON file,
     * false means it is built from resource arrays in onCreate. It also gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
     */
    private boolean retainingInstance;
    /**
     * Replaced by the manager's playlist on LOADED or EXPANDED broadcasts, and by the service's
     * own instance when onServiceConnected finds the two are the same playlist.
     */
    private Playlist playlist;
    /**
     * -1 means not yet resolved; onCreate then takes the app's accent colour.
     */
    int appAccentColor = -1;
    /**
     * Carries only in-process broadcasts; the three receivers below are registered on it in
     * onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView timeCurrentView;
    /**
     * Cached lazily; playTrack and onStop set it back to null, and syncPlaybackState rewrites the
     * title only while it is null, so clearing it forces the next sync to refresh the title.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * The last text passed to setTrackTitle, kept even when no view exists, so it survives
     * recreation through the saved state.
     */
    private String statusText;

    private TrackInfoLoader downloadTask;
    /**
     * Item whose details are being fetched; non-null means a fetch is running. It is saved as a
     * parcelable, and onCreate treats its return as an interrupted fetch.
     */
    AudioItem infoItem;
    /**
     * The running info task; it is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by each result callback.
     */
    TrackInfoTask infoTask;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;

    /**
     * True while dialog 2 should show; cleared by its OK button or by cancelling it. onCreate uses
     * the restored value to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Restored into the track-info scroll view after layout; each new info result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 shows; onPrepareDialog hides each section whose string
     * is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The last stream URL whose statistics fetch failed with a parse or I/O error;
     * onPrepareDialog(3) skips fetching again for that URL. volatile makes a write on any thread
     * visible to later reads on other threads.
     */
    volatile String lastBadHtml;

    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Last swatch colour from onToolbarSwatchReady, painted behind the control bar.
	 */
	private int toolbarColor;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; the info listeners post here to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on every blinker tick, so the time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Fixed category string for analytics; the title comes from resources.
     */
    @Override
    protected java.lang.String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252412_activity_title);
    }

    @Override
    public java.lang.String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // The base onCreate must run first; it sets the content view, so the findViewById calls
        // below see the inflated layout.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252412_activity_title);

        // True only on a first launch; the manager-busy branch uses it to decide whether flags
        // must be derived afresh.
        boolean newInstance = (savedInstanceState == null);

        // The stub is replaced by radio_controls on first inflation; when it is absent the buttons
        // are still looked up by id below.
        android.view.ViewStub controllerStub = (android.view.ViewStub) this.findViewById(R.id.music_controls);
        if (controllerStub != null) {
            controllerStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID means the inflated root keeps the id given in radio_controls.
            controllerStub.setInflatedId(View.NO_ID);
            android.view.View controllerView = controllerStub.inflate();
            if (controllerView == null) {
                controllerStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not yet cached, and gets this activity as its listener
        // only when the layout has it.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes skip a full
        // relayout of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps a colour already resolved; -1 is the unresolved marker.
        if (appAccentColor == -1) appAccentColor = AppInfo.getAccentColor(this);

        // These locals shadow the fields of the same name and feed the playlist max-age choice
        // below.
        boolean showingTrackInfo = false;
        boolean fetchingTrackInfo = false;
        // Keys must match onSaveInstanceState exactly, including "LastBad7Html"; any mismatch
        // silently restores null or false.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) fetchingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen right away.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh creation, so rotating the screen does
        // not replay it; -1 means no track requested.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no second request is sent; the outcome
        // arrives by broadcast to PlaylistManagerReceiver.
        boolean managerBusy = Radio252412_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerBusy) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252412_track_types, R.array.Radio252412_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. If track info was showing or being fetched, 0 is passed
                // instead; with neither set, the value is 86400000.
                final long maxAgeMillis = ((showingTrackInfo || fetchingTrackInfo) ? 0 : 86400000);
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable path: the playlist is built synchronously from the four resource
                // arrays and shown at once, with no service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same name is used by expandPlaylist, so both paths build playlists with
                // matching names.
                expander.name = "Radio252412/radio_playlist_59";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio252412_track_files,
                    R.array.Radio252412_track_titles, R.array.Radio252412_track_descriptions, R.array.Radio252412_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // On a recreated instance the flags restored from the bundle are kept; only a fresh
            // instance has to work them out again.
            if (newInstance) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252412_track_types, R.array.Radio252412_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the progress action if an expansion is already under way.
            if (Radio252412_PlaylistManager.isExpanding(this)) showRefresh();
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));

        {
            // rotation stays -1 if there is no default display.
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) rotation = display.getRotation();
        }

        // -1 asks applyThemeColor for the toolbar theme colour.
        applyThemeColor(-1);
    }

    /**
     * Colours the play, pause and stop icons and the title and time texts. A color of -1 means take
     * the primary colour of the toolbar theme. If no toolbar theme attribute resolves, iconColor
     * keeps its previous value (0xDFFFFFFF at first). Because -1 is also 0xFFFFFFFF, an opaque
     * white passed in is read as the request for the theme colour.
     */
    private void applyThemeColor(int color) {
        // -1 serves as a placeholder; textColor changes only when a colour is resolved or passed
        // in.
        int textColor = -1;
        int accentColor = -1;
        if (color == -1) {
            int toolbarAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarAttr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarAttr));
                iconColor = textColor;
            }
        } else {
            textColor = color;
            iconColor = textColor;
        }
        // The accent falls back to the icon colour whenever the toolbar theme has no accent to
        // give.
        accentColor = iconColor;
        int toolbarAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarAttr != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarAttr), iconColor);
        }
        tintColor = accentColor;

        // SRC_IN keeps each icon's shape and alpha but paints its pixels in iconColor.
        android.widget.ImageView image = (android.widget.ImageView) findViewById(R.id.play);
        if (image != null) image.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        image = (android.widget.ImageView) findViewById(R.id.pause);
        if (image != null) image.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        android.widget.TextView textView = (android.widget.TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(iconColor);
        textView = (android.widget.TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(iconColor);
        image = (android.widget.ImageView) findViewById(R.id.stop);
        if (image != null) image.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Asks the manager service to load the saved playlist file. maxAgeMillis is passed on
     * unchanged; callers use 0 and 86400000. The file name must stay the same as in expandPlaylist
     * and savePlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The reply is one of the LOADED or NOT_LOADED broadcasts that onStart registers
        // PlaylistManagerReceiver for.
        Intent loadIntent = new Intent("com.mivorio.dev542436.app514676.Radio252412.PlaylistManager.action.LOAD", null, this,
            Radio252412_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252412_playlist.json");
        loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service and shows refresh
     * progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        // Built on the application context rather than the activity.
        Intent expandIntent = new Intent("com.mivorio.dev542436.app514676.Radio252412.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio252412_PlaylistManager.class);
        // The template carries name, modes and owner but no tracks; it is handed to the manager
        // through a static setter before the service is started.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252412/radio_playlist_59";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio252412_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252412_track_files);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252412_track_titles);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio252412_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252412_track_types);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252412_playlist.json");
        // Asks the manager to write the result to the same JSON file that loadPlaylist reads.
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefresh();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Builds the menu fresh each time; items that do not apply are removed rather than hidden.
        android.view.MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the share item always sits in the toolbar with its own icon.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a progress request made before
        // the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class gets the inflater and menu; the meaning of the false flag lies in
        // MivorioActivity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancelling a permission dialog clears the pending request pair, so a later result for
     * request code 50 does nothing.
     */
    private android.app.Dialog.OnCancelListener permissionDialogCancel = new android.app.Dialog.OnCancelListener() {
        @Override
        public void onCancel(android.content.DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    };

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelling the
     * dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener listener,
        android.app.Dialog.OnCancelListener cancelListener) {

        android.content.DialogInterface.OnClickListener localListener;
        localListener = listener;
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, localListener).setNegativeButton(android.R.string.cancel, localListener).setOnCancelListener(cancelListener).create().show();
    }

    private AudioService audioService;
    /**
     * Plays the row at index: it sets the local current index, hands this playlist to the service,
     * and starts the service's play action with that index. Nothing is started when the adapter
     * has no item at index or no service has connected yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // Set first, so the adapter and the service both see the new current track.
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // startService keeps the service running on its own, apart from this activity's
                // binding.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
                startService(playIntent);
                trackTitleView = null;
                // audioService stays set after onStop unbinds, so this path can bind again;
                // otherwise the screen is brought in step at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, android.content.Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackState();
                }
            }
        }
    }

    /**
     * Brings the title, elapsed time and button states in line with the service, but only when the
     * service holds this playlist.
     */
    private void syncPlaybackState() {
        if (audioService == null) return;
        if (!isPlayingThisPlaylist()) return;
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // A position of -1 shows as "0:00".
            int position = audioService.getPosition();
            String timeStr = "0:00";
            if (position != -1) {
                timeStr = com.mivorio.dev542436.app514676.TimeFormatter.format(position);
            }
            setTimeText(timeStr);
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    // Removing any queued tick first keeps at most one progress tick pending.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }
        updateControls(audioService.isPlaying());
    }

    /**
     * Play and pause are never shown together: pause appears only while the service plays this
     * playlist, and play is shown otherwise, including when another playlist is playing.
     */
    private void updateControls(boolean playing) {
        boolean playingThis = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Means the service holds this playlist, not that it is playing; false when either side is
     * null.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null) return false;
        return playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() may give null, so every later use checks audioService.
            ServiceBinder binder = (ServiceBinder) service;
            //get service
            audioService = (AudioService) binder.serviceRef.get();
            // Set before syncing so playTrack and the later checks see the binding as made.
            serviceBound = true;
            syncPlaybackState();
            if (audioService != null) {
                // A paused track on this playlist makes the elapsed time blink.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // An empty service gets this playlist; if the service already holds the same
                    // playlist, that instance is adopted so index and state are shared.
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                    // An explicit track takes priority over the generic auto-play flag; each is
                    // cleared once used.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayPending = false;
                        autoPlayTrack = -1;
                        return;
                    }
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                        return;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private int autoPlayTrack = -1;
    /**
     * These four flags decide both whether the matching context-menu entries are added and whether
     * their actions run.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view to show progress; with no item yet, the request is
     * stored for onCreateOptionsMenu.
     */
    private void showRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the stored request even when no item exists, so a later menu build does not bring
     * progress back.
     */
    private void hideRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. A pending auto play
     * is consumed here once the service is bound. It plays only while the service is stopped, or
     * is paused on another playlist, and it is cleared either way, so it is tried once.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        // The adapter is made once; later calls only swap its playlist, keeping the RecyclerView's
        // state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252412));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs after each refresh, so the list returns to the saved row.
        restoreScroll();

        if(playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // if a track has been requested for auto play then play the specified track
                // when the service is bound and an existing different playlist is not playing
                final boolean sameExistingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play only interrupts a stopped service, or one paused on a different
                // playlist.
                if (audioService.isStopped() ||(audioService.isPaused() && !sameExistingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending){
                // if autoplay is pending and the service is not busy, play the first track
                final boolean sameExistingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameExistingPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void restoreScroll() {
        // Uses the activity-private preferences, a different file from getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing is saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Shared file that holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: the local playlist's mode, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its player state name and
     * current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible; 0 is stored instead.
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());

                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onItemClick(int item) {
        // Negative positions, such as -1 for a row with no adapter position, are ignored.
        if (item < 0) return;
        playTrack(item);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * GET_RINGTONE to GET_ALARM are used both as context-menu group ids and as permission request
     * codes, so onRequestPermissionsResult can map a request code back to its sound type.
     */
    private static final int GET_RINGTONE = 1;
    private static final int GET_NOTIFICATION = 2;
    private static final int GET_ALARM = 3;
    private static final int SHARE_TRACK = 4;
    private static final int TRACK_INFO = 6;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int REMOVE_FROM_QUEUE = 18;
    private static final int REMOVE_FROM_CACHE = 19;

    /**
     * ARGB white with alpha 0xDF, about 87% opaque, until applyThemeColor replaces it.
     */
    private int iconColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    @Override
    public void onCreateItemContextMenu(android.view.ContextMenu menu, int item) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(item)) return;
        AudioItem audioItem = playlist.getItem(item);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(TRACK_INFO, item, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The literals 1, 2 and 3 equal GET_RINGTONE, GET_NOTIFICATION and GET_ALARM, which the
        // handler switches on.
        if (ringtoneEnabled && com.mivorio.dev542436.app514676.Radio252412.this.hasTelephony()) {
            menu.add(1, item, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, item, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, item, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE_TRACK, item, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                {
                    // This item always answers with the no-current-track toast.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    result = true;
                }
                break;
            case R.id.refresh:
                {
                    // The scroll position is saved before expanding so the rebuilt list can return
                    // to it.
                    savePosition();
                    expandPlaylist();
                    result = true;
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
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
            // The shuffle cases leave result false, so the item also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                }
                break;
            case R.id.shuffle_mode_on:
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                }
                break;
            case R.id.share:
                {
                    // Share text order: the service's now-playing text, unless empty or equal to
                    // no_track, then the URI of a remote item; else the local current item; else
                    // the app name.
                    String tt = "";
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            tt = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (tt.length() > 0) tt = tt + " ";
                            // For example, now-playing "Song" on a remote item gives
                            // listening_to("Song") followed by a space and its URI.
                            tt = tt + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        tt = describeTrack(playlist.getCurrentItem());
                    }
                    if (tt.length() == 0) {
                        tt = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                    }
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, tt);
                    startActivity(intent);
                    result = true;
                }
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index placed there by onCreateItemContextMenu; -1 means no
        // track.
        final int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case GET_RINGTONE:
                if (ringtoneEnabled) {
                    // Writing system settings is checked before storage permission; either may
                    // show a dialog, and the sound is set only after both pass.
                    if (canWriteSettings()) {
                        setSoundWithPermission(GET_RINGTONE, index);
                    } else {
                        this.requestWriteSettingsPermission(GET_RINGTONE, index);
                    }
                }
                break;
            case GET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(GET_NOTIFICATION, index);
                    } else {
                        this.requestWriteSettingsPermission(GET_NOTIFICATION, index);
                    }
                }
                break;
            case GET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(GET_ALARM, index);
                    } else {
                        this.requestWriteSettingsPermission(GET_ALARM, index);
                    }
                }
                break;
            case SHARE_TRACK:
                {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem aItem = playlist.getItem(index);
                            if (aItem != null) {
                                String tt = describeTrack(aItem);
                                // describeTrack always wraps its text in listening_to, so this
                                // fallback runs only if that string is empty.
                                if (tt.length() == 0) {
                                    tt = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, tt);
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
                }
            case TRACK_INFO:
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(index);
                    if (aItem != null) {
                        // Showing dialog 3 makes onPrepareDialog(3) start the fetch for infoItem.
                        infoItem = aItem;
                        showDialog(3);
                    }
                }
                break;
            case PAUSE_TRACK:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause and stop act only when the service holds this playlist and index is
                    // its current track.
                    playing = playing && playlist.isCurrentIndex(index);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        {
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
            case STOP_TRACK:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    playing = playing && playlist.isCurrentIndex(index);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        {
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                {
                    // Groups 14 and 15 both just play the chosen row.
                    playTrack(index);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
                break;
            case REMOVE_FROM_QUEUE:
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    playing = playing && playlist.isCurrentIndex(index);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Playback stops before the cache size is zeroed, so the service is not
                        // playing the track being cleared.
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(index), 0);
                            changed = true;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 11:
                {
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(index);
                        if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                            // Two separate RequestCodes.next() values keep the play and load
                            // PendingIntents distinct, so one does not replace the other.
                            int requestCode = RequestCodes.next();
                            final Playlist p = playlist;
                            final String title = aItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252412_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);

                            // The play intent carries a PendingIntent that reloads this playlist's
                            // JSON file.
                            Intent loadIntent = Radio252412_PlaylistManager.createLoadIntent(this, "Radio252412_playlist.json");
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pi != null) {
                                // With the cache service bound the call is direct; otherwise a
                                // DOWNLOAD intent carrying the same PendingIntent starts the cache
                                // service.
                                if (audioCacheService != null) {
                                    // caches the track and plays it when done
                                    audioCacheService.startDownload(aItem.uri, false, true, pi);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", aItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pi);
                                    startService(cacheIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
                break;
            case 12:
                {
                    // mark item as download queued if not already
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(index);
                        if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", aItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.download(aItem.uri);
                            }
                        }
                    }
                }
                break;
            case 13:
                {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem aItem = playlist.getItem(index);
                        if (aItem != null) {
                            audioCacheService.cancelDownload(aItem.uri);
                        }
                    }
                }
                break;
            case REMOVE_FROM_CACHE:
                {
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(index);
                        if (aItem != null) {
                            // Deletes through the bound service when available, else by a DELETE
                            // intent.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", aItem.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.delete(aItem.uri);
                            }
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true; unknown groups went to super above.
        return true;
    }

    private boolean canWriteSettings() {
        // Below API 23 this permission is granted at install, so the check there is always true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? android.provider.Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettingsPermission(int requestCode, int item) {
        // The pending pair is stored before the dialog, so onActivityResult can resume the same
        // request after the settings screen.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = item;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen for this package's write-settings access;
                            // request code 50 matches the case in onActivityResult.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                            Radio252412.this.startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }

            }, this.permissionDialogCancel);
    }
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Builds "title (artist, album, year)" with only the present parts, adds the URI for remote
     * items, or uses the URI alone when there is no title; everything is wrapped in listening_to.
     */
    private String describeTrack(AudioItem item) {
        String tt = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, title "T", artist "A", no album and year "Y" gives "T (A, Y)"; with
                // only album "B" it gives "T (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                tt = title;

                if (item.isRemote()) {
                    if (tt.length() > 0) tt = tt + " ";
                    tt += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    tt = item.uri;
                }
            }
        }
        // A null item still yields listening_to around an empty string.
        return getString(R.string.listening_to, tt);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so restoreScroll can return to the row.
        savePosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Coming back from the stopped state re-reads the manager's status: EXPANDED expands again and
     * SAVED reloads with a 24-hour max age; other statuses make no request.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus ps = Radio252412_PlaylistManager.readStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a fetch is in progress, which is how onCreate notices an interrupted
        // fetch.
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view now; onPrepareDialog restores it later.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the ad load from onCreate once the base class signals a delayed load.
        AdManager.loadContentAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            // cancel(true) may interrupt the task's thread; references are dropped so the finished
            // activity is not kept.
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch; the control bar then keeps its background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // A textColor of -1 makes applyThemeColor use the theme colour.
        applyThemeColor(textColor);
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            // Plays from the playlist's current index, or 0 with no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // If the service holds this playlist it moves the track; otherwise only the local
            // index moves and the rows redraw.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the order getPlaybackOrder
            // reports.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a null mode counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Removing dialog 3 here makes the next showDialog(3) create it again
                            // and start a new task.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                infoItem = null;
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

    /**
     * Reuses one Toast, so quick presses replace the text rather than queue several toasts.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private Toast toast = null;

    private int rotation = -1;

    /**
     * soundType is a RingtoneManager type. Setting a sound requires mounted external storage and a
     * non-stream track, plus telephony when soundType is TYPE_RINGTONE. SetRingtoneService
     * does the actual work.
     */
    private void setSoundFromTrack(int itemIndex, int soundType) {
        // Checks run in this order: storage, playlist, valid item, not a live stream, and
        // telephony for ringtones only.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast
                            .makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast
                            .makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast
                .makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;

        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    /**
     * Looks the view up lazily and does nothing if the layout has no time field.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Stored before the view lookup, so the text is saved even when no view exists.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            //get service
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252412_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both fields are reset when the cache service disconnects.
            cacheBound = false;
            downloadTask = null;
        }
    };

    private AudioCacheService audioCacheService;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each of artist, album, year, shoutcast and description shows its heading,
        // rule and text only when the string is non-empty; the title falls back to
        // track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    android.widget.TextView textView = (android.widget.TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (android.widget.TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (android.widget.TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (android.widget.TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (android.widget.TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (android.widget.TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final android.widget.ScrollView scrollView =
                                (android.widget.ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so it runs after the view is laid out with the new text;
                                // scrolling earlier could be clamped to a shorter height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (infoItem != null) {
                // A live stream not recorded in lastBadHtml gets a statistics fetch; a recorded
                // one is shown at once with empty statistics.
                if (infoItem.type.isLiveStream()) {
                    if (isNewBadHtml(infoItem.uri)) {
                        AudioItem aItem = infoItem;
                        infoItem = aItem;
                        PlaylistLoadListener listener = new PlaylistLoadListener(this, aItem);
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        infoTask = task;
                        task.execute(aItem.uri);
                    } else {
                        showTrackInfo(infoItem, StreamStats.empty());
                    }
                } else {
                    AudioItem aItem = infoItem;
                    infoItem = aItem;
                    TrackInfoListener listener = new TrackInfoListener(this, aItem);
                    // An asset is read through a file descriptor under the playlist folder; for
                    // example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (aItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            AssetFileDescriptor afd = null;
                            String fileName = aItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }
                            afd = this.getAssets().openFd(fileName);

                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if (handler != null) {
                                handler.post(new TrackSwitchTask(this, aItem));
                            }
                        }
                    } else {
                        // Other non-stream items have their tags read from their URI.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(aItem.uri);
                    }
                }
            } else {
                // With no item to fetch, dialog 3 is closed and an error toast is shown.
                if (handler != null) handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * False for null and for the URL stored in lastBadHtml; for example, after a parse failure on
     * U, U gives false and any other URL gives true.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Refreshes elapsed time each second and posts itself again only while the service is playing,
     * so the tick stops once playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // With a seek bar present, its progress moves along with the text; -1 is passed
                // through to the bar as is.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String timeStr = "0:00";
                    if (position != -1) {
                        timeStr = com.mivorio.dev542436.app514676.TimeFormatter.format(position);
                        seekBar.setProgress(position);
                        setTimeText(timeStr);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText(timeStr);
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    int position = audioService.getPosition();
                    String timeStr = "0:00";
                    if (position != -1) {
                        timeStr = com.mivorio.dev542436.app514676.TimeFormatter.format(position);
                        setTimeText(timeStr);
                    } else {
                        setTimeText(timeStr);
                    }
                    if (audioService.isPlaying()) timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Fills the track-info fields from stream statistics and swaps dialog 3 for dialog 2 on the UI
     * thread; info fields are cleared first so a new fetch can start.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String description = "";
                    // The check compares identity with StreamStats.empty(), so only that exact
                    // object counts as no statistics.
                    if (stats != null && stats != com.mivorio.dev542436.app514676.StreamStats.empty()) {

                        String newline = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            // The current song title goes under the station title, separated by a
                            // blank line.
                            trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline, current and unique listeners, peak,
                        // maximum, then bitrate.
                        description += getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        description += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline;
                        description += getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline;
                        description += getString(R.string.metadata_max_listeners, stats.maxListeners) + newline;
                        description += getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = description;
                    // Blank artist, album and year hide those sections of dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });

        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, stores its name under
     * REPEAT_MODE, and shows the toast when text is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on both the local and the service playlist, which may be the same object, and
     * stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setSoundWithPermission(final int soundType, final int trackIndex) {
        // Stored first, so the rationale dialog's button and the permission callback can find the
        // request.
        pendingPermissionRequest = soundType;
        pendingTrackIndex = trackIndex;
        {
            final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request value is used as the request code,
                                        // so onRequestPermissionsResult switches on the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Radio252412.this, new String[] {permission},
                                            pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        }, permissionDialogCancel);
                } else {
                    ActivityCompat.requestPermissions(this, new String[] {permission}, soundType);
                }
            } else {
                // Storage access already granted: each GET_ code maps to its RingtoneManager type,
                // and the pending pair is cleared.
                switch (soundType) {
                    case GET_RINGTONE:
                        setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case GET_NOTIFICATION:
                        setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case GET_ALARM:
                        setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                        break;
                    default:
                        break;
                }
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Back from the write-settings screen: the request resumes only if access was granted
            // and both pending values are still set.
            case 50:
                {
                    if (canWriteSettings()) {
                        if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                            setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                        }
                    } else {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GET_RINGTONE:
                // An empty grantResults array means the request was interrupted and is treated as
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, do it now
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, do it now
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, do it now
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared whatever the outcome.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start, so preference changes made elsewhere take effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while the first is still connecting; onStop clears
        // both flags.
        if (!this.serviceBound && !this.serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, android.content.Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so the two calls stay paired.
        if (audioReceiver == null) {
            android.content.IntentFilter intentFilter =
                new android.content.IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            android.content.IntentFilter intentFilter =
                new android.content.IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            android.content.IntentFilter intentFilter = new android.content.IntentFilter(
                "com.mivorio.dev542436.app514676.Radio252412.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252412.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252412.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // If the service has not connected yet this returns at once; onServiceConnected syncs
        // later.
        syncPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Stops the blinking so it does not keep toggling the view while it is not visible.
        if (blinker != null) {
            blinker.stop();
        }
        if (serviceBound) {

            unbindService(playbackConnection);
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
            playlistReceiver = null;
        }

        // Skipped while the manager is saving or expanding, so no save request overlaps that work.
        if (playlistExpandable && !Radio252412_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Dropped so the next start looks the views up again and syncPlaybackState rewrites the
        // title.
        trackTitleView = null;
        this.seekBar = null;

        // Collapses progress and clears the stored request, so a later menu build does not show
        // it.
        this.hideRefresh();
    }

    /**
     * Hands the current playlist to the manager through the static setter, then asks it to write
     * the shared JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev542436.app514676.Radio252412.PlaylistManager.action.SAVE", null, this,
            Radio252412_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252412_playlist.json");

        Radio252412_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands a freshly loaded playlist to the service, carrying over the current track and playback state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepare();
                // When the service holds a different object, it must be the same playlist, or the
                // service is left untouched.
                if (!playingPlaylist.equals(playlist)) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playlistIndex = playingPlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item playing;
                    // otherwise the item is searched for in the new playlist by identity, then by
                    // URI. For example, if the playing item moved from row 4 to row 6, the new
                    // index is 6.
                    if (playlistIndex == -1
                        || !AudioItem.areSame(playingPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1) playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) newPlaylist.setCurrentIndex(playlistIndex);
                }
                // Carries the player state over, so paused or playing stays as it was.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Both set-sound outcomes are recognised, but neither changes the screen.
     */
    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
                // nothing to update
            }
        }
    }

    /**
     * Ignores a missing action; it handles no action beyond that.
     */
    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || action.length() == 0) return;
        }
    }

    /**
     * Mirrors service broadcasts onto the control bar, title and rows, ignoring any broadcast
     * while the service holds a different playlist.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null || action.length() == 0) {
                return;
            }
            if (!isPlayingThisPlaylist()) return;

            if (action.equals("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED")) {
                String stateStr = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);

                // valueOf requires stateStr to be an exact PlaybackState name; null or an unknown
                // name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing clears the time, shows pause and stops blinking, ahead of the
                    // first position update.
                    case Preparing:
                        {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                        }
                        break;
                    case Stopped:
                        {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updateControls(false);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        {
                            // The sync restarts the one-second progress tick.
                            syncPlaybackState();
                            updateControls(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updateControls(false);
                        // Blinking the time marks the paused state.
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the row state matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (action.equals("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED")) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION reads as 0.
                    int time = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setTimeText(com.mivorio.dev542436.app514676.TimeFormatter.format(time));
                } else {
                    int time = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(com.mivorio.dev542436.app514676.TimeFormatter.format(time));
                }
            } else if (action.equals("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED")) {
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                String title = text;
                // Empty text shows no_track; with the service stopped and a title that is not
                // no_track, the title is blanked. For example, stopping while "Song" is shown
                // gives an empty title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if (action.equals("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED")) {
            } else if (action.equals("com.mivorio.dev542436.app514676.broadcast.ERROR")) {
                // handle error
                String val = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (val != null) {
                    setTrackTitle(val);
                }
            }
        }
    }

    /**
     * Applies manager results: loaded or expanded playlists replace the current one, a missing
     * file triggers an expansion, and an expansion error hides progress.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null
                && action.equals("com.mivorio.dev542436.app514676.Radio252412.PlaylistManager.broadcast.PLAYLIST_LOADED")) {
                // autoplay is true only with a bound service holding no playlist or this same
                // playlist, so audioService is non-null wherever autoplay is used below.
                boolean autoplay = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        autoplay = true;
                    }
                }
                // The old repeat and shuffle modes are read before the swap and applied to the new
                // playlist, so user choices survive a reload.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Radio252412_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist is written back at once through the manager.
                    savePlaylist();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackState();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if (action != null
                && action.equals("com.mivorio.dev542436.app514676.Radio252412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")) {
                // if the playlist was not loaded, then expand to create the first instance
                expandPlaylist();
            } else if (action != null
                && action.equals("com.mivorio.dev542436.app514676.Radio252412.PlaylistManager.broadcast.PLAYLIST_EXPANDED")) {
                boolean autoplay = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        autoplay = true;
                    }
                }
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Radio252412_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Not saved here, since expandPlaylist already asked the manager to save after
                    // expanding.
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefresh();
            } else if (action != null
                && action.equals("com.mivorio.dev542436.app514676.Radio252412.PlaylistManager.broadcast.PLAYLIST_SAVED")) {
            } else if (action != null
                && action.equals("com.mivorio.dev542436.app514676.Radio252412.PlaylistManager.broadcast.ERROR")) {
                String val = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (val != null) {
                    // The status must be an exact PlaylistStatus name; only ERROR_EXPANDING
                    // changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(val);
                    switch (status) {
                        case ERROR_EXPANDING:
                            {
                                hideRefresh();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the time view between VISIBLE and INVISIBLE; INVISIBLE keeps its space, so
     * the bar does not shift.
     */
    private BlinkTimer blinker =
        new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Background pass that checks the playlist's cache entries against files on disk and playback
     * state, returning whether any entry changed; onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            Playlist pl = playlist;
            boolean changed = false;
            if (pl != null && audioCacheService != null) {
                // This local enabled shadows the static field of the same name.
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (playlistMatched) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // A placeholder from AudioItem.empty() stands in for the current item when
                        // another playlist is playing.
                        currentItem = AudioItem.empty();
                    }

                    int maxItemCount = playlist.size();
                    for (int i = 0; i < maxItemCount; i++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentPlaying = item.isSameAs(currentItem);
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem ci = audioCacheService.getItem(uri);
                                // A kept entry loses its flag when caching is off, or when its
                                // file name is empty or the file is missing.
                                if (ci.cached) {
                                    if (!enabled) {
                                        // if cache is disabled then flag the item as deleted rather than kept
                                        audioCacheService.setFlag(uri, false);

                                        changed = true;
                                    } else {
                                        boolean valid = enabled && audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 &&
                                            new File(audioCacheService.getCachePath(ci.fileName)).exists();
                                        if (!valid) {
                                            // flag the item as deleted rather than kept
                                            audioCacheService.setFlag(uri, false);
                                            changed = true;
                                        }
                                    }
                                } else {
                                    // A downloaded entry becomes kept if its file exists, else it
                                    // returns to NONE.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        // set kept rather than downloaded if found on disk
                                        boolean diskValid = enabled && audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 &&
                                            new File(audioCacheService.getCachePath(ci.fileName)).exists();
                                        if (diskValid) {
                                            audioCacheService.setFlag(uri, true);
                                        } else {
                                            audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // ci.state is read from the entry fetched earlier in this pass.
                                CacheItem.CacheState cacheState = ci.state;
                                // Queued items download only when auto-download is on; a
                                // non-current entry still marked streaming or playing is set to
                                // STOPPED.
                                if (prefetchEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.STREAMING || cacheState == CacheItem.CacheState.PLAYING)
                                    && (!playlistMatched || !currentPlaying)) {
                                    // if we were playing or streaming a file from the cache
                                    // that is not the current one, then mark as stopped
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }

                            }
                            // The current track's entry takes the service state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playlistMatched) {
                                if (currentPlaying) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the disk checks run; no playback states
                    // are changed.
                    int maxItemCount = playlist.size();
                    for (int i = 0; i < maxItemCount; i++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem ci = audioCacheService.getItem(uri);
                                if (ci.cached) {
                                    boolean diskValid = enabled && audioCacheService != null &&
                                        ci.fileName != null && ci.fileName.length() > 0 &&
                                        new File(audioCacheService.getCachePath(ci.fileName)).exists();
                                    if (!diskValid) {
                                        // flag the item as deleted rather than kept
                                        audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        // set kept rather than downloaded if found on disk
                                        boolean diskValid = enabled && audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            new File(audioCacheService.getCachePath(ci.fileName)).exists();
                                        if (diskValid) {
                                            audioCacheService.setFlag(uri, true);
                                        } else {
                                            audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                    changed = true;
                                }
                            } else {
                                continue;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task changes nothing on screen.
            if (isCancelled()) return;
            // doInBackground always returns a Boolean, so the cast holds.
            boolean changed = (Boolean) result;
            if (changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Live-stream statistics for the item this listener was built with. The URL is kept in
     * lastBadHtml for ERROR_PARSE and ERROR_IO; every error closes dialog 3 with a message.
     */
    static final class PlaylistLoadListener implements StreamInfoTask2.DownloadListener2 {
        final Radio252412 radio;
        final AudioItem item;

        PlaylistLoadListener(Radio252412 radio252412, AudioItem audioitem) {
            radio = radio252412;
            item = audioitem;
        }

        @Override
        public final void onError(String uri, int code) {
            // Only parse and I/O errors record the URL, so opening that station's info again skips
            // the fetch.
            if (code == StreamInfoTask2.ERROR_PARSE || code == StreamInfoTask2.ERROR_IO) {
                radio.lastBadHtml = uri;
            }
            radio.infoTask = null;
            radio.infoItem = null;
            // Posted to the activity handler so the dialog and toast are handled on the UI thread.
            radio.handler.post(new TrackInfoErrorTask(radio));
        }

        @Override
        public final void onStreamStats(StreamStats streamstats) {
            // showTrackInfo posts its own work to the handler.
            radio.showTrackInfo(item, streamstats);
        }
    }

    /**
     * Fills the track info fields from the file's tags, then shows dialog 2 in place of dialog 3.
     */
    static final class TrackInfoListener implements com.mivorio.dev542436.app514676.TrackInfoListener {
        final Radio252412 radio;
        final AudioItem item;

        TrackInfoListener(Radio252412 radio252412, AudioItem audioitem) {
            radio = radio252412;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo metadata) {
            // Dialog 3 is removed before dialog 2 is shown.
            radio.removeDialog(3);
            radio.infoTask = null;
            radio.infoItem = null;
            radio.trackInfoTitle = item.title;
            if (metadata != null) {
                radio.trackInfoArtist = metadata.artist;
                radio.trackInfoAlbum = metadata.album;
                radio.trackInfoYear = metadata.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only title and description when an asset cannot be opened for tag
     * reading; posted through the handler from onPrepareDialog.
     */
    static final class TrackSwitchTask implements Runnable {
        final Radio252412 radio;
        final AudioItem item;

        TrackSwitchTask(Radio252412 radio252412, AudioItem audioitem) {
            radio = radio252412;
            item = audioitem;
        }

        @Override
        public void run() {
            radio.removeDialog(3);
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast that track info could not be fetched.
     */
    static final class TrackInfoErrorTask implements Runnable {
        final Radio252412 radio;

        TrackInfoErrorTask(Radio252412 radio252412) {
            radio = radio252412;
        }

        @Override
        public void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
