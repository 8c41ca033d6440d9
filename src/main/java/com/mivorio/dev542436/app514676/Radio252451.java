/*
 * Hosts a radio playlist screen: a RecyclerView of audio items, a control bar with play, pause,
 * stop, previous, next, shuffle and repeat, and a context menu per item for track info, sharing,
 * ringtone actions and cache actions. The playlist is either built at once from resource arrays or
 * loaded and expanded in the background by a playlist manager service, then handed to a bound
 * playback service so both sides work on the same list. The activity binds the player and
 * registers three local broadcast receivers in onStart, and releases them in onStop. Player state
 * changes, position updates and playlist results arrive as broadcasts and update the title, time
 * text, buttons and list. Track details come from asynchronous tasks that report back through
 * listeners, and the dialog state survives recreation through the saved instance Bundle.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control bar buttons, its own item click listener
 * for list rows and its own context menu builder, so PlaylistAdapter calls back into onItemClick
 * and onCreateItemContextMenu with a track index.
 */
public class Radio252451 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown by the adapter. It can be swapped for the player service's own instance when
     * both describe the same playlist, or for a list delivered by the playlist manager, so code
     * keeps no other reference to an older list.
     */
    private Playlist playlist;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * asynchronous permission dialogs and the settings screen; -1 in either means no request is
     * pending, and each finishing path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Overwritten in onStart from the stored preference each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBinding is set as soon as bindService is requested and serviceBound once the
     * connection arrives; onStart checks both so a second bind is not issued while the first is
     * still in flight, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Flags and handles for the cache side: cacheBound follows the cache connection, cacheTask is
     * cancelled in onStop, and pendingCacheItem is dropped when the cache service disconnects.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private TrackInfoLoader pendingCacheItem;

    /**
     * With these starting values, onCreateItemContextMenu offers sharing but not the ringtone,
     * notification or alarm entries, and onContextItemSelected checks the same flags again before
     * acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * in the instance Bundle and compared with the no_track string to decide whether the title
     * should be blanked when playback stops.
     */
    private String statusText;

    /**
     * Created when the activity is constructed, so posted Runnables run on the main thread; task
     * callbacks use it to touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();
    private View trackInfoView;
    /**
     * Track info dialog state: showingTrackInfo marks an open details dialog, trackInfoScrollY its
     * scroll offset, and the trackInfo strings its sections; all are written to the instance
     * Bundle so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Value recorded by the last stream info IO or parse error; volatile so a write from a task
     * callback is seen by the main thread reading it in isNewBadHtml.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched and the running fetch task; both are cleared when the
     * fetch finishes, fails or is cancelled, and pendingTrackItem is saved so a recreated activity
     * restarts the fetch.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent, read only on a fresh launch; -1 means none. It is
     * consumed once, by whichever of onServiceConnected or refreshPlaylistView runs with both a
     * playlist and a service, and then reset so the track does not start again.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    private boolean configChanging;
    private boolean playlistExpandable;
    /**
     * Records a request to show the refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it and showRefreshItem or hideRefreshItem clear it.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the refresh menu item is kept; set when the playlist is expandable and
     * restored from the Bundle.
     */
    private boolean needRefreshAction;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    private int toolbarThemeColor = 0xDFFFFFFF;
    private int toolbarIconColor = 0xDFFFFFFF;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo, and it is passed to
     * AppInfo.getAppName when building share text.
     */
    int accentColor = -1;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each tick of the timer flips blinkState and shows or hides the elapsed time text, which
     * makes it blink while paused; stopBlinking forces the text visible again.
     */
    private boolean blinkState = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Player connection: on connect it stores the service, refreshes the display, starts blinking
     * if our playlist is paused, reconciles the two playlists and then performs any pending
     * automatic start.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder holds a reference to the service; get() can yield null, which is why the
            // following steps check audioService before use.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty list adopts ours without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When both describe the same playlist the activity switches to the service's
                    // instance, so the current index and player state it shows are the service's
                    // own; the adapter is pointed at that instance too. A different playlist in
                    // the service is left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track index wins over pendingAutoPlay, which plays index 0; both
                // flags are cleared so the start happens only once per launch.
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
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

	/**
	 * Cache connection: on connect it stores the cache service, preloads one data file and then
	 * switches to this screen's own cache file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252451_cache.dat");
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
            // A queued cache item is forgotten when the cache service goes away.
            pendingCacheItem = null;
		}
	};

    /**
     * Polls the player position and shows it as text (and on the seek bar when one was found). A
     * position of -1 shows 0:00. It schedules itself again one second later only while the service
     * reports playing, so polling stops on its own after pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Returns "radio_event": the lower-cased "Radio" plus the suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean defaultEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    private int toolbarColor;

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode
     * and setRepeatMode; it is a different store from getPreferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes from the adapter are ignored.
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Looks the title view up lazily and caches it; statusText is updated even when the view
     * cannot be found, so the text still reaches the saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Same lazy lookup for the elapsed time view; later calls reuse the cached view until onStop
     * clears it.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Marks the index as current in our playlist, then fetches the row item from the adapter; only
     * when an item and a connected service both exist does it hand our playlist to the service and
     * send its play action with the index as an extra. Without a service nothing is started.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updateNowPlaying look it up again and
            // write the service's now playing text, since that method only sets the title when the
            // view is null.
            trackTitleView = null;
            // The same play intent is used to bind when not bound, so the connection callback
            // finishes the display update; when bound, the display is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message == null || message.length() == 0)
            return;
        if (toast == null)
            toast = Toast.makeText(Radio252451.this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A textColor of -1 means the toolbar theme's text colour. If that theme attribute does not
     * resolve, the previous colour is kept (initially 0xDFFFFFFF, white at alpha 223 of 255).
     */
    private void applyToolbarTheme(int textColor) {
        int defaultFrontColor = 0xDFFFFFFF;
        if (textColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
                defaultFrontColor = ThemeUtils.getTextColor(themeContext);
                toolbarThemeColor = defaultFrontColor;
            }
        } else {
            toolbarThemeColor = textColor;
        }
        // The icon colour starts as the text colour and is replaced by the toolbar theme's accent
        // when that theme attribute resolves.
        toolbarIconColor = toolbarThemeColor;
        int iconThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (iconThemeResId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, iconThemeResId);
            toolbarIconColor = ThemeUtils.getAccentColor(themeContext, toolbarThemeColor);
        }
        {
            // SRC_IN tints each button icon with the text colour while keeping the drawable's own
            // alpha shape; each view is optional, so a missing one is skipped.
            ImageView view = (ImageView) findViewById(R.id.play);
            if (view != null)
                view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        {
            ImageView view = (ImageView) findViewById(R.id.pause);
            if (view != null)
                view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        {
            TextView view = (TextView) findViewById(R.id.track_title);
            if (view != null)
                view.setTextColor(toolbarThemeColor);
        }
        {
            TextView view = (TextView) findViewById(R.id.time_current);
            if (view != null)
                view.setTextColor(toolbarThemeColor);
        }
        {
            ImageView view = (ImageView) findViewById(R.id.stop);
            if (view != null)
                view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252451_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        // Asks the shared checker whether the parent screen is reachable for the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static boolean isExternalStorageMounted() {
        // Ringtone files need shared storage, so setRingtoneFromItem refuses early when it is not
        // mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as phone capable; only a device reporting PHONE_TYPE_NONE,
     * such as a Wi-Fi only tablet, is refused the ringtone option.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the service's current playlist is the same playlist as ours; the audio
     * receiver, the play and pause buttons and the previous and next buttons use this to ignore or
     * forward state from another playlist.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for system settings writes, so the
     * answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * Checks storage, playlist, index, item type and device in that order, each failure ending
     * with a long Toast. On success it starts SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type; the outcome comes back as a RINGTONE_SET or ERROR
     * broadcast.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(trackIndex))
            selectedItem = playlist.getItem(trackIndex);
        if (selectedItem != null) {
            if (selectedItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            // Only the ringtone type is refused on devices without telephony; notification and
            // alarm sounds go ahead.
            if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = selectedItem;
            Intent intent = new Intent(Radio252451.this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252451_activity_title);

        // The control bar lives in a ViewStub filled with the radio controls layout; NO_ID leaves
        // the inflated root's own id in place, and a failed inflate hides the stub.
        ViewStub musicControls = ((ViewStub) findViewById(R.id.music_controls));
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        // Buttons are looked up after the stub is inflated because they belong to the inflated
        // layout.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when the adapter content changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean loadedSavedState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a track info fetch was under way, which changes the playlist load
            // age below.
            if (pendingTrackItem != null)
                loadedSavedState = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text into the view as soon as the activity is rebuilt.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto play index is read only on a fresh start, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The notification flag is read but not stored.
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // Three paths: the manager is idle and the list is expandable, so a saved JSON list is
        // loaded; the list is not expandable, so it is built here from resource arrays; or the
        // manager is already expanding, so the activity waits for its broadcast and shows the
        // refresh progress while it loads.
        if (!Radio252451_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252451_track_types, R.array.Radio252451_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally the saved list may be up to DateUtils.DAY_IN_MILLIS old (86,400,000
                // ms); with the details dialog open or a fetch restored, a max age of 0 is passed
                // instead.
                long maxAgeMillis = showingTrackInfo || loadedSavedState ? 0 : DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Synchronous build from the file, title, description and type arrays, using the
                // current shuffle mode and repeat off, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252451/radio_playlist_80";
                expander = expander.fromResources(this, R.array.Radio252451_track_files, R.array.Radio252451_track_titles, R.array.Radio252451_track_descriptions, R.array.Radio252451_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the expandable and refresh flags already came from the Bundle, so they
            // are only computed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252451_track_types, R.array.Radio252451_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio252451_PlaylistManager.isLoading(this))
                showRefreshItem();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to use the toolbar theme's text colour.
        applyToolbarTheme(-1);
    }

    /**
     * When stats is null or is StreamStats.empty() (compared by reference), the title is the item
     * title alone. Otherwise the song title follows after two line separators; for example
     * "Station", separator, separator, "Song". Artist, album and year come from a file's tags, so
     * those sections stay hidden for radio items.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        StreamStats stats = info instanceof StreamStats ? (StreamStats) info : null;
        if (stats == null || stats == StreamStats.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String br = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + br + br + stats.getSongTitle() : item.title;
            // A non-zero status reads as online; the section lists current and unique listeners,
            // peak, maximum and bitrate, each on its own line.
            trackInfoShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br
                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + br
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners) + br
                    + getString(R.string.metadata_max_listeners, stats.maxListeners) + br
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        }
        // A null info leaves artist, album and year empty, which hides those sections in
        // onPrepareDialog.
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * The same listener handles OK and Cancel, so callers branch on the button value; back or
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhoneCapable())
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }

    /**
     * Can be called from a task callback, so it clears the task fields at once and posts the
     * dialog work to the main thread handler: the progress dialog is removed, the fields are
     * filled, the scroll offset reset to 0 and the details dialog shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the value is non-null and differs from the one stored by the last IO or parse
     * error; when equal, the live stream branch of onPrepareDialog skips the network fetch and
     * shows empty stats.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Only downloadable items that are not live streams may be cached or downloaded from the
     * context menu.
     */
    private boolean canCacheItem(AudioItem item) {
        return item != null && item.isDownloadable() && !item.type.isLiveStream();
    }

    /**
     * Asks the cache service for the path of a name and checks the file on disk; no service or an
     * empty name yields false.
     */
    private boolean isCachedFile(String mediaId) {
        boolean result = false;
		if (audioCacheService != null && mediaId != null && mediaId.length() > 0) {
			File f = new File(audioCacheService.getCachePath(mediaId));
			if (f.exists())
				result = true;
		}
		return result;
	}

    /**
     * Asks the playlist manager to load the saved JSON list no older than maxAge milliseconds; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252451.PlaylistManager.action.LOAD", null, this,
                Radio252451_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252451_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Applies the mode to our list and to the service's list, which may be a different instance,
     * and stores its name under PLAYLIST_MODE with a synchronous commit; the toast shows only for
     * a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service gets the repeat mode through its setter, our list through its field, and the
     * name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    public void onPause() {
        // Saves scroll position and player state each time the activity leaves the foreground.
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and forgets the
                        // item, so a saved state no longer restarts it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return dialog;
            case DIALOG_SHOW_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog alert = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag, so recreation
                                // does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return alert;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_INFO:
                // Without an open dialog flag or an inflated view, the content is left as it was.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, listener stats, description) shows its
                    // heading, divider and text only when the string is non-empty, and hides all
                    // three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the dialog has laid
                            // out its content.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    return;
                }
                break;
            case DIALOG_GETTING_INFO:
                // Starts the detail fetch for the pending item: live streams use StreamInfoTask2
                // for listener stats, assets use AssetInfoTask on an opened file descriptor, and
                // other items use StreamInfoTask on the uri.
                if (pendingTrackItem != null) {
                    AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask2.DownloadListener2 listener2 = new StreamInfoTask2.DownloadListener2() {
                                @Override
                                public void onStreamStats(StreamStats stats) {
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String badHtml, int code) {
                                    // Only IO and parse failures are remembered in lastBadHtml;
                                    // other error codes still show the toast but allow a later
                                    // retry.
                                    if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
                                        lastBadHtml = badHtml;
                                    removeDialog(DIALOG_GETTING_INFO);
                                    Toast.makeText(Radio252451.this, R.string.error_no_track_info, Toast.LENGTH_LONG).show();
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                }
                            };
                            StreamInfoTask2 streamTask = new StreamInfoTask2(listener2);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null result counts as failure; its cleanup is posted to the
                                // main thread handler.
                                if (info != null) {
                                    showTrackInfo(item, info);
                                    return;
                                }
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        Toast.makeText(Radio252451.this, R.string.error_no_track_info, Toast.LENGTH_LONG).show();
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                    }
                                });
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            AssetFileDescriptor afd = null;
                            try {
                                String audioUri = item.uri;
                                // Assets are opened relative to the playlist folder when one is
                                // set; for example folder "radio" and uri "a.mp3" open
                                // "radio/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                    audioUri = playlist.folder + "/" + audioUri;
                                afd = getAssets().openFd(audioUri);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                final AudioItem theItem = item;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            showConfirmDialog(getString(R.string.stream_open_failed_download, theItem.title, theItem.uri), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    removeDialog(DIALOG_GETTING_INFO);
                                                }
                                            }, new DialogInterface.OnCancelListener() {
                                                public void onCancel(DialogInterface dialog) {
                                                    removeDialog(DIALOG_GETTING_INFO);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask infoTask = new StreamInfoTask(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                showConfirmDialog(getString(R.string.stream_open_failed), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeDialog(DIALOG_GETTING_INFO);
                                    }
                                }, new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        removeDialog(DIALOG_GETTING_INFO);
                                    }
                                });
                            }
                        });
                    }
                }
                return;
        }
    }

    /**
     * Ids for the two managed dialogs used above.
     */
    private final static int DIALOG_GETTING_INFO = 3;
    private final static int DIALOG_SHOW_INFO = 2;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is always shown in the toolbar when enabled, otherwise removed.
        if (shareMenuShown) {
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

        // The refresh item is kept only when the playlist can be expanded; a progress request made
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its callbacks do not touch a destroyed activity's
        // dialogs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Shuffle entries leave result false, so the click also reaches the superclass; repeat
        // entries count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.refresh:
                // Refresh saves the current state, then asks the manager to rebuild the list from
                // resources.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // Share text comes from the service's now playing text (plus the uri of a remote
            // item), else from our current playlist item, else it names the app.
            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(currentItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                result = true;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present; for example title T, album
     * A and year Y give "T (A, Y)". A remote item appends a space and its uri, and an item without
     * a title uses its uri alone. The result is always passed through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                result = title;
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist)
                            result += ", " + artist;
                        if (hasYear)
                            result += ", " + year;
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear)
                            result += ", " + year;
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (item.isRemote()) {
                    if (result.length() > 0)
                        result += " ";
                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    result = item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Uses our playlist's mode when there is a list, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Reads the scroll index from the activity's own preferences, written by savePlaybackState.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (the layout manager
     * returns -1), plus the player state name and current index of our list when one exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; the pending
            // fields are reset on every path, including the default one.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Stores the request so that later callbacks know what to finish. Without permission, a
     * rationale dialog is shown first when the platform asks for one and the request is sent only
     * on OK; otherwise it is requested directly. With permission already granted, the sound is set
     * at once.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user asynchronously; the permission is requested
                // again once the user accepts it.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio252451.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Explains the need, then opens the system screen for writing settings for this package with
     * request code 50; onActivityResult picks up from there.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // After returning from the settings screen, the storage step continues only when
                // writes are now allowed and a request is still pending.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                        requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being kept across a configuration change and cleared in
        // onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index set in onCreateItemContextMenu; the group id selects
        // the action, and an unknown group goes to the superclass.
        int selectedTrackIndex = item.getItemId();
        if (selectedTrackIndex != -1) {
            boolean itemUsesPlayer = false;
            switch (item.getGroupId()) {
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedTrackIndex);
                        if (selectedItem != null) {
                            // The item is stored before showDialog so onPrepareDialog finds it and
                            // starts the fetch.
                            pendingTrackItem = selectedItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                }
                case 1: // Set as ringtone
                    if (ringtoneEnabled) {
                        // Settings writes are checked first; storage permission follows either
                        // directly or after the settings screen.
                        if (canWriteSettings())
                            requestStoragePermission(1, selectedTrackIndex);
                        else
                            requestWriteSettingsPermission(1, selectedTrackIndex);
                    }
                    break;
                case 2: // Set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(2, selectedTrackIndex);
                        else
                            requestWriteSettingsPermission(2, selectedTrackIndex);
                    }
                    break;
                case 3: // Set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(3, selectedTrackIndex);
                        else
                            requestWriteSettingsPermission(3, selectedTrackIndex);
                    }
                    break;
                case 4: { // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(selectedTrackIndex);
                            if (selectedItem != null) {
                                String message = buildNowPlayingText(selectedItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedTrackIndex);
                        // Downloads through the connected cache service, or through a DOWNLOAD
                        // intent to the service with autoplay off when not connected.
                        if (selectedItem != null && canCacheItem(selectedItem)) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedTrackIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(selectedItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selectedItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 18:
                    // When the selected track is the one playing from our playlist, playback is
                    // stopped before the cached size is reset to 0; other tracks only need the
                    // cache service, and the list is redrawn only if something was dropped.
                    if (audioService != null && playlist != null) {
                        boolean droppedTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setSize(playlist.getUri(selectedTrackIndex), 0);
                            droppedTrack = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(selectedTrackIndex), 0);
                                droppedTrack = true;
                            }
                        }
                        if (droppedTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(selectedTrackIndex);
                        if (selectedItem != null && canCacheItem(selectedItem)) {
                            // Download then play: a PLAY intent for the track is wrapped as a
                            // PendingIntent with its own fresh request code, together with another
                            // PendingIntent that reloads the playlist, and handed to the cache
                            // service to fire once the download completes. Separate request codes
                            // keep the PendingIntents from being merged.
                            final int requestCode = RequestCodes.next();
                            final Playlist thePlaylist = playlist;
                            final String theTitle = selectedItem.title;
                            Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, Radio252451.this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", selectedTrackIndex);
                            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                            if (thePlaylist != null)
                                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", thePlaylist.id);
                            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252451_PlaylistManager.getPrefix());
                            if (theTitle != null && !theTitle.isEmpty())
                                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", theTitle);
                            Intent loadIntent = Radio252451_PlaylistManager.createLoadIntent(Radio252451.this, "Radio252451_playlist.json");
                            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent completeIntent = PendingIntent.getService(Radio252451.this, requestCode, serviceIntent, 0);
                            if (completeIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, completeIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", completeIntent);
                                    startService(downloadIntent);
                                }
                                itemUsesPlayer = true;
                            } else {
                                Toast.makeText(Radio252451.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 16:
                    // Pause and stop act only when the selected row is the current track of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            String action = audioService.getPauseAction();
                            Intent intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            String action = audioService.getStopAction();
                            Intent intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem cacheItem = playlist.getItem(selectedTrackIndex);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both entries simply play the selected track.
                    playTrack(selectedTrackIndex);
                    itemUsesPlayer = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            if (itemUsesPlayer) {
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Every group handled above reports the item as consumed.
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252451_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action so the service exists even before any track is played.
		if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when missing and unregistered in onStop, so start and
        // stop pair up without duplicate registrations.
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252451.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252451.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252451.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Shows the current position and buttons right away if the service is already connected.
        updateNowPlaying();
    }

    private void hideRefreshItem() {
        // Collapsing the action view ends the refresh progress; the deferred request is dropped
        // too.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private void showRefreshItem() {
        // When the menu is not built yet, the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already writing it.
        if (playlistExpandable && !Radio252451_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        stopBlinking();
        // Unbinding clears both flags so the next onStart binds again.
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
            playlistReceiver = null;
        }
        // Stops the position polling loop; the cached views are dropped so they are looked up
        // again on return.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    private void updateNowPlaying() {
        // Works only while the service plays our playlist. The title is written only when the
        // cached view is null, the time shows the position or 0:00, and polling restarts one
        // second later after removing any queued run so two loops never overlap.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int seekPos = audioService.getPosition();
                if (seekPos != -1)
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                else
                    setCurrentTimeText("0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks the seek bar up lazily and resets both it and the time text to zero.
     */
    private void resetProgressDisplay() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play sends our list with its current index, or 0 without a list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        String action = audioService.getPlayAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next go to the service when it plays our list; otherwise they
                    // only move our list's current index and redraw it, or warn when there is no
                    // list.
                    if (isPlaylistPlaying()) {
                        String action = audioService.getPreviousAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                            break;
                        }
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        String action = audioService.getNextAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                            break;
                        }
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and the shuffled mode and announces the
                    // new state.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or
                    // mode counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    }
                    break;
            }
        }
    }

    /**
     * Hands a newly loaded list to the service. When the service holds a list not equal to ours,
     * it continues only if it is the same playlist, carrying the current track over; a different
     * playlist ends the method untouched. Any list the service already holds also passes its
     * player state on.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.equals(playlist)) {
                    if (serviceList.isSamePlaylist(newPlaylist)) {
                        int currentTrackIndex = serviceList.getCurrentIndex();
                        // The index is recomputed when missing or when the row there is not the
                        // playing item: first by item match in the new list, then by uri; an index
                        // that stays invalid leaves the new list's own current index.
                        if (currentTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                            AudioItem playingItem = audioService.getCurrentItem();
                            if (playingItem != null) {
                                currentTrackIndex = newPlaylist.indexOf(playingItem);
                                if (currentTrackIndex == -1)
                                    currentTrackIndex = newPlaylist.indexOfUri(playingItem.uri);
                            } else {
                                currentTrackIndex = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(currentTrackIndex))
                            newPlaylist.setCurrentIndex(currentTrackIndex);
                    } else {
                        return;
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The list travels to the manager through its static current playlist, set before the SAVE
     * intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252451.PlaylistManager.action.SAVE", null, this, Radio252451_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252451_playlist.json");
        Radio252451_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty list with the names and modes and passes the resource array ids, so the
     * manager fills it in the background and saves it afterwards; progress shows until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252451.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252451_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252451/radio_playlist_80";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist list = expander.build();
        Radio252451_PlaylistManager.setCurrentPlaylist(list);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252451_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252451_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252451_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252451_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252451_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely.
            if (!isPlaylistPlaying())
                return;
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum name and is converted back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string; with the service stopped, real text is
                // blanked unless the title already shows that placeholder.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252451.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service shares our list is decided before the list is replaced,
                // because afterwards the comparison would be with the new list; a service with no
                // list counts as shared.
                boolean isSharedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio252451_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // A loaded playlist keeps the current repeat mode (off with no list) and takes
                    // the shuffle mode from getPlaylistMode, whatever the file held.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    // A freshly loaded list is saved back and the display refreshed, including
                    // blinking when paused.
                    savePlaylist();
                    if (isSharedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a saved list, the list is expanded from resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252451.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSharedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio252451_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // As with a loaded list, the old repeat and shuffle modes are kept; no save is
                    // sent here because the expand request already asks the manager to save.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    if (isSharedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev542436.app514676.Radio252451.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.Radio252451.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusNameStr = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusNameStr != null) {
                    // Only an expansion error needs handling here: it ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusNameStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The adapter is created once and later given the new list; scroll position is restored each
     * time. A pending auto play runs only when the service is stopped, or paused on another
     * playlist, and is then cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252451));
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSharedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSharedPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isSharedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSharedPlaylist))
                    playTrack(0);
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // -1 means no toolbar colour, so only the text colour is applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(titleTextColor);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button replaces play only when playing and the service plays our list;
        // otherwise play is shown.
        boolean showPause = playing && isPlaylistPlaying();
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

    private void stopBlinking() {
        // Forces the time text visible so it is not left hidden in the middle of a blink.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads.
         */
        Radio252451 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist playing, the empty item stands in for the playing
                    // item.
                    AudioItem playingItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step so a cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked cached whose file is gone, or with caching off,
                                // loses its cached flag.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued entry starts downloading when auto download is on and
                                // the item can be cached; a PLAYING or STREAMING entry that is no
                                // longer the playing item becomes STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isPlayingItem)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item is marked STREAMING or PLAYING while the player
                            // runs and PAUSED when paused; any other player state skips it.
                            if (playlistPlaying && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached flag and downloaded state are brought in
                    // line with the files on disk.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
