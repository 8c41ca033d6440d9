/*
 * Runs a radio playlist screen: it lists the stations in a RecyclerView, controls playback through
 * a bound AudioService, and keeps its controls in step with that service through local broadcasts.
 * The playlist is either built directly from resource arrays or, when expandable, loaded, expanded
 * and saved by Radio252365_PlaylistManager, with the results coming back through
 * PlaylistManagerReceiver. Lifecycle order matters: onCreate builds or requests the list, onStart
 * binds the service and registers the three receivers, and onStop saves the list, unbinds and
 * unregisters. The activity and the service share one Playlist object whenever possible, handing
 * it over with setPlaylist and player type 3. Row context menus drive sharing, a track-info dialog
 * fed by background info tasks, cache downloads, and setting ringtone-type sounds behind two
 * permission flows tracked by pendingPermRequest and pendingPlaylistIndex.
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

/**
 * The activity is the click listener for its own control buttons and implements both
 * PlaylistAdapter listener interfaces, so the adapter reports row clicks and row context-menu
 * requests straight back to onItemClick and onCreateItemContextMenu.
 */
public class Radio252365 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean retainFlag = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentCheck = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * -1 marks the accent as not yet resolved; onCreate fills it from AppInfo once, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Holds the last text given to setTrackTitle, even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can restore it; the Stopped and now-playing
     * handlers compare it against the no_track string.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Starts as STREAM and is replaced in every onStart with the value from PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy; every use in this
     * class checks it for null first, because it stays null until the first bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true only once the connection arrives, while bindRequested is set as
     * soon as bindService is called; onStart and playTrack test both so that a bind already in
     * flight is not requested a second time.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * -1 with bit 29 cleared, i.e. 0xDFFFFFFF as an int; applyThemeColor(-1) keeps this value when
     * the toolbar theme attribute resolves to 0.
     */
    private int themeColor = -1 ^ (1 << 29);
    private int themeAccent = -1 ^ (1 << 29);

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it decides whether onStop saves the list and onRestart reloads it, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate; setupAdapter and onServiceConnected play track 0 when it is true and
     * then clear it.
     */
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected;
     * with ringtone, notification and alarm false, only track info and share are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is restored from the saved
     * state and set when the list is expandable.
     */
    private boolean refreshNeeded;
    /**
     * Null whenever the refresh item has been removed from the menu or the menu has not been built
     * yet.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress that arrived before refreshItem existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressWhenReady;

    private TrackInfoLoader serviceLoader;
    /**
     * onStop cancels this task with interruption and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained through cacheConnection; the context menu handlers fall back to sending intents to
     * AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Flipped on every blink tick, so consecutive ticks alternate between showing and hiding the
     * time.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts to the thread that created the activity; track-info
     * callbacks use it to get their UI work onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Started when playback is paused on this list and stopped on Preparing, Playing, Stopped and
     * in onStop, so a paused position blinks.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The tick applies the current blinkVisible value before inverting it; since the flag
            // starts false, the first tick hides the time and the next one shows it again.
            if (timeCurrentView != null) {
                int vis = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per 1000 ms while the service is playing; it posts itself
     * again on whichever view is present and stops rescheduling as soon as isPlaying turns false.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the service has none, so the time falls back to 0:00
                // instead of a formatted value.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                // Reposting from inside the runnable forms the polling loop; updatePlaybackUi
                // removes pending copies before posting so only one loop runs at a time.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                // Without a seek bar only the time text is updated, and the loop is posted on the
                // time view instead.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Created once and reused by showToast, so a new message replaces the text of the one on
     * screen instead of stacking a second toast.
     */
    private Toast toast = null;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentCheck.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the base class with the parent class names read from the activity_000_classes
        // resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lowercases the prefix and appends the suffix, so the result is always "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252365_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A muted color of -1 means the swatch had none, so the controls background is only recolored
     * when one exists; the vibrant color goes to applyThemeColor, where -1 selects the toolbar
     * theme's text color instead.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;

            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(vibrantColor);
    }

    /**
     * Picks the control color from the argument or, for -1, from the toolbar theme, derives the
     * accent from it, then tints the play, pause and stop icons and the title and time texts;
     * views that are absent are skipped.
     */
    private void applyThemeColor(int theColor)
    {
        // -1 means: take the color from the toolbar theme
        if (theColor == -1) {
            // A theme resource id of 0 means the attribute is not set, and themeColor then keeps
            // its previous value.
            final int navTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (navTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, navTheme));
            }
        }
        else {
            themeColor = theColor;
        }

        // Fit the accent color to the theme
        themeAccent = themeColor;
        // The accent starts equal to themeColor and is replaced only when the toolbar theme
        // resolves; for example with no toolbar theme both fields end up holding the same value.
        final int navTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (navTheme != 0) {
            int workingColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, navTheme), themeColor);
            themeAccent = workingColor;
        }

        // Tint the player controls and text
        final ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        final ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        final TextView curTime = (TextView) findViewById(R.id.time_current);
        if (curTime != null) {
            curTime.setTextColor(themeColor);
        }
        final ImageView stop = (ImageView) this.findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout must contain R.id.recycler, because onCreate uses the RecyclerView without a
        // null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current
     * track selected when the service already plays the same list.
     */
    private void setCurrentPlaylistFrom(Playlist list) {
        // Nothing happens unless both the service and the list exist; callers in this class pass
        // the playlist field itself as list.
        if (audioService != null && list != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list equals this activity's playlist field, index
                // reconciliation is skipped and only the player state is copied below.
                if (!current.equals(playlist)) {
                    // A service busy with a different playlist keeps it: the method returns before
                    // setPlaylist, leaving the service untouched.
                    if (!current.isSamePlaylist(list)) {
                        return;
                    }
                    // The service list's own index is trusted only if it points at the item the
                    // service reports as current; otherwise that item is searched in the new list,
                    // first as an item and then by URI, e.g. a current item whose URI sits at
                    // position 4 of the new list gives index 4.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = list.indexOf(currentItem);
                            if (index == -1) {
                                index = list.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // With no current item in the service the index becomes -1, which
                            // isValidIndex rejects, so the list keeps its own current index.
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // Copying the service state here lets saveListState persist what the player was
                // doing with this list.
                list.playerState = audioService.getState();
            }
            // Player type 3 is the value this activity gives the service on every handoff and in
            // the PLAYER_TYPE extra of its intents.
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this process; all three receivers are registered through
        // this manager in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252365_activity_title);

        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // findViewById finds the stub only before it is inflated, because inflation replaces the
        // stub in the hierarchy, so this block runs at most once per view hierarchy.
        if (musicControlsStub != null) {
            // Specify the layout to inflate
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout is assigned this id
            musicControlsStub.setInflatedId(View.NO_ID);
            // Inflate the layout
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not cached, and each routes its clicks to onClick.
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
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so it
        // skips a relayout for them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);

        // Becomes true when recreation follows a showing track-info dialog or an info fetch in
        // progress; it shortens the cache age used below.
        boolean hadTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState; missing strings come
            // back as null and the scroll offset as 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hadTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                hadTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restoring through setTrackTitle both refills the title view and re-stores
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A refresh progress request saved before the menu existed is restored here and
            // replayed by onCreateOptionsMenu.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh launch, not after recreation, so a
        // rotation does not restart playback; -1 means no track requested.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading, no second load is started; the running one reports
        // back through PlaylistManagerReceiver.
        boolean needNewPlaylist = !Radio252365_PlaylistManager.isLoading(this);
        if (needNewPlaylist) {
            // Set up list from raw resources
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio252365_track_types, R.array.Radio252365_track_files);
            if (!playlistExpandable) {
                // No expandable playlists, so create the playlist from the packaged resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252365/radio_playlist_27";
                Playlist.PlaylistExpander filled = expander.fromResources(this,
                        R.array.Radio252365_track_files,
                        R.array.Radio252365_track_titles,
                        R.array.Radio252365_track_descriptions,
                        R.array.Radio252365_track_types);
                filled.loadMode = Playlist.LoadMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                filled.shuffleMode = shuffleMode;
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                // audioService is still null this early, so setupAdapter only installs the adapter
                // and restores the scroll; autoplay waits for onServiceConnected.
                setupAdapter();
            }
            else {
                // Keeping refreshNeeded true makes onCreateOptionsMenu keep the refresh item for
                // the expandable list.
                refreshNeeded = true;
                // Load the cached playlist; max age is one day unless track info was showing
                final long maxAgeMilliseconds = !showingTrackInfo && !hadTrackInfo ?
                        86400000L : 0L;
                loadPlaylistFromCache(maxAgeMilliseconds);
            }
        }
        else {
            // After recreation the saved playlistExpandable and refresh flag are kept; only a
            // fresh launch recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252365_track_types,
                        R.array.Radio252365_track_files);
                refreshNeeded = playlistExpandable;
            }
            // showRefreshProgress called before the menu exists only sets progressWhenReady, which
            // onCreateOptionsMenu later turns into the spinner.
            if (Radio252365_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display may be unavailable, in which case displayRotation keeps its initial -1.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }

        // Applies the toolbar theme color before any swatch arrives, so the controls are tinted
        // from the start.
        applyThemeColor(-1);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, restores the saved scroll,
     * then starts any pending autoplay once both a playlist and a service exist.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            // The activity fills three constructor parameters because it is the context and
            // implements both adapter listener interfaces.
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio252365);
            recyclerView.setAdapter(playlistAdapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        // Restoring here means a reloaded or expanded list scrolls back to the row stored by
        // saveListState.
        restoreScrollPosition();

        if (playlist == null || audioService == null)
            return;

        // A requested track starts only when the service is stopped, or paused on another list, so
        // playback in progress on any list is not cut off; the request is cleared either way so it
        // fires once.
        if (autoPlayTrack >= 0) {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean isCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean isCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(0);
            }
        }
        else
            return;

        autoPlayPending = false;
    }

    /**
     * Priority order is the activity's playlist, then the service, then SEQUENTIAL; for example
     * with no list yet and a service in SHUFFLE the result is SHUFFLE.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The repeat and shuffle choices are written into this named preferences file by setRepeatMode
     * and setShuffleMode.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    /**
     * getPreferences uses a file private to this activity class; with nothing stored the list
     * scrolls to position 0.
     */
    private void restoreScrollPosition() {
        final SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int listIndex = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's player state and current index;
     * commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveListState() {
        if (layoutManager == null)
            return;

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION occurs, for example, on an empty list or when no row is completely visible,
        // and is stored as 0.
        if (firstVisible == RecyclerView.NO_POSITION)
            firstVisible = 0;
        final SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    // playerState must be non-null here, because its name is taken without a
                    // check.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Looks the view up lazily, since onStop and the layout setup may leave the field unset;
     * without the view the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, hands the whole list to the service with autoplay off, and starts
     * the service's play action with the index; nothing is sent unless the adapter yields an item
     * and the service is known.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // recyclerView must already exist, as it is used without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes the next updatePlaybackUi reload the title from
            // the service, because it only sets the title when this field is null.
            trackTitleView = null;
            // bindRequested is set before binding so that onStart does not issue a second bind
            // while this one is pending.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;
        // statusText is updated even when the view is missing, so the saved state still carries
        // the latest title.
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored scroll row current, for restoreScrollPosition and
        // for the refresh action.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Re-expands or reloads an expandable playlist depending on the stored playlist status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react: EXPANDED triggers a fresh expansion, SAVED reloads the
        // cached copy with a one-day limit, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio252365_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    /**
     * Asks the playlist manager to load the list from its JSON file, passing the age limit; the
     * outcome is handled by PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads to a new
     * expansion.
     */
    private void loadPlaylistFromCache(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.mivorio.dev542436.app514676.Radio252365.PlaylistManager.action.LOAD", null,
                Radio252365.this, Radio252365_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252365_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set during configuration changes and reset by the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is only stored while a fetch is in progress, so onCreate reads null
        // otherwise.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so a preference change made elsewhere takes effect.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Connect to running audio, if any
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Registration happens only when the field is null, and onStop unregisters and nulls it,
        // so each start registers exactly one receiver of each kind.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev542436.app514676.broadcast.ERROR" );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        // Registered for the ringtone service's success and error actions, which
        // SetRingtoneReceiver receives.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Listens for every playlist manager result: loaded, not loaded, saved, expanded and
        // error.
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev542436.app514676.Radio252365.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252365.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252365.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // This is a no-op until the service is connected; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Refreshes title, time, polling and buttons only while the service plays this activity's
     * list; the title is set only when the cached title view is null, which happens after
     * playTrack or onStop.
     */
    private void updatePlaybackUi() {
        if (audioService == null)
            return;
        if (isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // The value is the current playback position, with -1 meaning none.
                int duration = audioService.getPosition();
                setTimeText(
                        duration != -1 ?
                                TimeFormatter.format(duration) :
                                "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before posting keeps a single polling loop even when this runs
                        // repeatedly.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio252365_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        // bindRequested is reset together with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Dropping these references makes later lookups fetch fresh views and makes
        // updatePlaybackUi reset the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels any running track-info fetch so it cannot post results into a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // Nulling the service makes a late progressUpdater run return at once.
        audioService = null;
        super.onDestroy();
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * sent, so it is in place when the service handles the action.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev542436.app514676.Radio252365.PlaylistManager.action.SAVE", null,
                Radio252365.this, Radio252365_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252365_playlist.json");
        Radio252365_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a list template carrying the name and the repeat, shuffle and owner settings, hands
     * it to the manager, and sends EXPAND with the four resource array ids and the file name,
     * asking the manager to save afterwards.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev542436.app514676.Radio252365.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252365_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252365/radio_playlist_27";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The template is built without entries; the track data travels as the resource ids in the
        // intent.
        Radio252365_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252365_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252365_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252365_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252365_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252365_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the spinner now, or defers it through progressWhenReady when the menu does not
        // exist yet.
        showRefreshProgress();
    }

    /**
     * Brings the cache item states in line with the playlist and the player state,
     * off the UI thread. When that finishes the list is refreshed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground uses it without a null check.
         */
        Radio252365 activity;

        /**
         * Reconciles every playlist entry with the cache service and returns a Boolean telling
         * whether any entry changed; it does nothing unless both the playlist and the cache
         * service exist.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean refreshListIcons = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // The two cache settings are read once per run, so a change during the loop
                // applies only to the next run.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list the current item is the empty item, so
                    // no entry counts as current.
                    final boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentAudioItem = (playlistPlaying ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty());
                    final int n = activity.playlist.size();
                    for ( int i=0; i<n; ++i ) {
                        // onStop cancels the task, and checking each iteration ends the loop early
                        // instead of finishing the whole list.
                        if (isCancelled())
                            break;

                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String fromUri = item.uri;
                        final boolean isCurrent = item.isSameAs(currentAudioItem);

                        // Only entries the cache already knows are reconciled; others are left
                        // untouched.
                        if (activity.cacheService.hasEntry(fromUri)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            // A flagged entry stays cached only if caching is enabled and its file
                            // exists; for example, with caching disabled the flag is cleared even
                            // when the file is on disk.
                            if (cacheItem.cached) {
                                final boolean fromCache = cacheEnabled &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!fromCache) {
                                    activity.cacheService.setFlag(fromUri, false);
                                    refreshListIcons = true;
                                }
                            } else {
                                // A DOWNLOADED entry that is not flagged is flagged when its file
                                // is present and otherwise reset to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fromCache = cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fromCache) {
                                        activity.cacheService.setFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    refreshListIcons = true;
                                }
                            }

                            // Start queued downloads when auto download is on
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading only with auto download on and only
                            // for downloadable, non-live items.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playlistPlaying || !isCurrent)) {
                                // Item is stopped, but cache thinks it is not - fix it
                                activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                refreshListIcons = true;
                            }
                        }

                        // Mirror the player state on the current item
                        if (playlistPlaying && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                final boolean isStreaming = activity.audioService.isStreaming();
                                activity.cacheService.setState(fromUri,
                                        isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                refreshListIcons = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(fromUri,
                                        CacheItem.CacheState.PAUSED);
                                refreshListIcons = true;
                            }
                        }
                    }
                }
                else {
                    final int n = activity.playlist.size();
                    for ( int i=0; i<n; ++i ) {
                        if (isCancelled())
                            break;

                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String fromUri = item.uri;

                        if (activity.cacheService.hasEntry(fromUri)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                final boolean fromCache = cacheEnabled &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!fromCache) {
                                    activity.cacheService.setFlag(fromUri, false);
                                    refreshListIcons = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fromCache = cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fromCache) {
                                        activity.cacheService.setFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    refreshListIcons = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The boolean is boxed, which onPostExecute casts back to Boolean.
            return refreshListIcons;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the whole list, but only when something changed and
         * the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the service, the activity's list and the service's list all exist and the two
     * lists are the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The pause button shows only while this list is playing, and play and pause are kept mutually
     * exclusive through GONE.
     */
    private void updateControls(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Receives playback broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service plays this activity's list, which also covers
         * a null service.
         */
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown name, so the STATE extra must hold a
                // PlaybackState constant name.
                AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(stateName);
                switch (serviceState) {
                    // Preparing already shows the pause button, stops blinking and resets the seek
                    // bar and time to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updateControls(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    // updatePlaybackUi restarts the position polling loop before the buttons are
                    // set.
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The seek bar is looked up lazily before being reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A real title is cleared on stop, while the no_track text is kept; for
                        // example "Song A" becomes an empty title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // The whole list is redrawn after any state change so the row icons follow the
                // player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string; a non-empty text arriving while the
                // service is stopped and a real title is showing becomes empty, so a stopped
                // player does not show new text.
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and a null message is ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes out of the binder's reference; that get() may yield null, which
            // the checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();

            // The bound flag is set before updatePlaybackUi, and blinking resumes when the service
            // is already paused on this list.
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no list or an empty one gets this activity's list without
                // autoplay.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else
                if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null)
                        playlistAdapter.setPlaylist(currentPlaylist);
                }

                // A pending autoplay runs now that the service exists, with both autoplay markers
                // cleared afterwards.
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
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService stays assigned.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service preloads the shared cache file and then switches to this
            // activity's own cache file, in that order.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.preload("audio_cache.dat");
            cacheService.switchTo("Radio252365_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and serviceLoader; cacheService itself stays assigned.
            cacheBound = false;
            serviceLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index and item, not a
     * live stream, and a phone-capable device for ringtones only; failing any shows a toast,
     * otherwise the item, folder and type go to SetRingtoneService.
     */
    private void setSoundFromItem(int index, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        Playlist currentPlaylist2 = playlist;
        if (currentPlaylist2 != null) {
            if (currentPlaylist2.isValidIndex(index))
                item = currentPlaylist2.getItem(index);

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!isPhoneCapable()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display string, with alarm tested before the switch; any
     * other type throws, for example a type of 0 gives "Invalid type: 0".
     */
    private String soundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored.
        if ( position < 0 )
            return;
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group encodes the action and the item id carries the playlist position, which
     * onContextItemSelected reads back with getItemId; groups here are 6 track info, 1 ringtone, 2
     * notification, 3 alarm and 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Show conditional menu
        Playlist currentPlaylist2 = playlist;
        if (currentPlaylist2 != null && currentPlaylist2.isValidIndex(position)) {
            final AudioItem item = currentPlaylist2.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for an existing item; a null item gets the generic
                // header instead.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry needs both the flag and telephony hardware.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing telephony manager counts as phone capable; only PHONE_TYPE_NONE, as on devices
     * without telephony, returns false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * External storage counts only when fully mounted, not when read-only or absent.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Applies the mode to the service and to the activity's list and stores its name under
     * REPEAT_MODE; the toast appears only for a non-empty description, so the menu callers, which
     * pass null, change it silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0)
            showToast(description);
    }

    /**
     * Updates the activity's list and the service's list, which are the same object once
     * onServiceConnected has adopted it, and stores the mode name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0)
            showToast(description);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing in the menu, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item is kept only when needed, and a progress request made before the menu
        // existed is replayed now that the item exists.
        if (refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshProgress();
        }
        else {
            this.refreshItem = null;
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
        // Items left unhandled fall through to the base class at the end.
        boolean wasHandled = false;
        switch ( item.getItemId() ) {
            case R.id.refresh:
                saveListState();
                refreshPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                wasHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                wasHandled = true;
                break;

            // The repeat items count as handled only when a playlist exists; without one they go
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                wasHandled = false; // override to call super
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                wasHandled = false; // override to call super
                break;

            // Builds the shared text from the service's now-playing text and appends the item's
            // URI after a space for remote items; for example a remote station showing "Morning
            // Show" shares the listening_to text followed by the station URI.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, audioTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String listeningTo = msg;
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        String url = currentItem.uri;
                        listeningTo += url;
                        msg = listeningTo;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                // The app name is the last fallback, so the share text is never empty.
                if (msg.length() == 0) // Default text if nothing else is selected
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                wasHandled = true;
                break;

            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Radio252365.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;
        }
        return wasHandled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the playlist index set by onCreateItemContextMenu, so -1 means the item did
     * not come from a row; every group listed returns true, even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int playlistIndex = item.getItemId();
        if (playlistIndex != -1) {
            final int group = item.getGroupId();
            switch (group) {
                case 1: {
                    // Groups 1 to 3 need their flag; with write-settings access the storage
                    // permission flow starts at once, otherwise the settings permission is
                    // requested first and the request code 1, 2 or 3 selects the sound type.
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            saveWithPermission(1, playlistIndex);
                        else
                            requestSettingsPermission(1, playlistIndex);
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            saveWithPermission(2, playlistIndex);
                        else
                            requestSettingsPermission(2, playlistIndex);
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            saveWithPermission(3, playlistIndex);
                        else
                            requestSettingsPermission(3, playlistIndex);
                    }
                    break;
                }
                // The share intent is created only for an existing item in an existing list;
                // failures show a toast and nothing starts.
                case 4: {
                    Intent intent = null;
                    if (shareAllowed) {
                        String msg = "";
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(playlistIndex);
                            if (audioItem != null) {
                                msg = buildNowPlayingText(audioItem);
                                if (msg.length() == 0) // Default text if nothing else is selected
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                    break;
                }
                // Storing the item and showing the progress dialog starts the fetch, because
                // onPrepareDialog begins loading for the pending item.
                case 6: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(playlistIndex);
                        if (selected != null) {
                            pendingItem = selected;
                            showDialog(DIALOG_RADIO_PROGRESS);
                        }
                    }
                    break;
                }
                // For a downloadable, non-live item a PLAY intent for this index and list, with
                // the manager's action prefix, optional title and a reload intent, is wrapped in a
                // PendingIntent and given to the cache as the action to run after downloading.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes, so
                            // the reload and play intents are kept apart instead of one replacing
                            // the other.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlistIndex);
                            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
                            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252365_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                            Intent loadIntent = Radio252365_PlaylistManager.createLoadIntent(this, "Radio252365_playlist.json");
                            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent autoplayIntent = PendingIntent.getService(this,
                                    requestCode,
                                    serviceIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service starts the download directly; otherwise a
                                // DOWNLOAD intent with autoplay and the callback is sent to
                                // AudioCacheService.
                                if (cacheService != null)
                                    cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                else {
                                    Intent autoplayCache = new Intent(
                                            "com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    autoplayCache.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                    autoplayCache.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                    autoplayCache.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(autoplayCache);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Downloads a downloadable, non-live item without autoplay, directly or through an
                // intent when the cache service is not bound.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent;
                            if (cacheService == null) {
                                intent = new Intent(
                                        "com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                                cacheService.download(audioItem.uri);
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15: {
                    playTrack(playlistIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Deletes the item's cached copy directly, or through a DELETE intent when the
                // cache service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                                cacheService.delete(audioItem.uri);
                        }
                    }
                    break;
                }
                // If the row is the current item of the playing list, playback stops before the
                // cached size is set to 0; other rows only get the size reset, which needs a bound
                // cache service; the list is redrawn after either.
                case 18: {
                    boolean wasHandled = false;
                    // If it is the current item, stop playback first
                    if (audioService != null && playlist != null) {
                        final Playlist activePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(activePlaylist) &&
                                playlist.isCurrentIndex(playlistIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null)
                                cacheService.setSize(playlist.getUri(playlistIndex), 0);
                            wasHandled = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(playlistIndex), 0);
                            wasHandled = true;
                        }
                        if (wasHandled) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Pause goes to the service only when the row is the current item of the list
                // being played; other rows are ignored.
                case 16: {
                    // Pause, if it is the current item
                    if (audioService != null && playlist != null) {
                        final Playlist activePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(activePlaylist) &&
                                playlist.isCurrentIndex(playlistIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                // Stop follows the same rule as pause, through the service's stop action.
                case 17: {
                    // Stop, if it is the current item
                    if (audioService != null && playlist != null) {
                        final Playlist activePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(activePlaylist) &&
                                playlist.isCurrentIndex(playlistIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    static final int DIALOG_RADIO_TRACK_INFO = 2;
    static final int DIALOG_RADIO_PROGRESS = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the progress dialog, whose cancel aborts the running info task, or the track-info
        // dialog, whose view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its children.
        Dialog dialog;

        switch (id) {
            case DIALOG_RADIO_PROGRESS: {
                ProgressDialog dialog2 = new ProgressDialog( this );
                dialog = dialog2;
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling only clears state and closes the dialog while a task is
                        // running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_RADIO_PROGRESS);
                        }
                    }
                });
                break;
            }
            case DIALOG_RADIO_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both closing paths clear showingTrackInfo, so the dialog is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog call: for the info dialog it fills each section and hides empty
        // ones, and for the progress dialog it starts a new fetch for pendingItem.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_RADIO_TRACK_INFO) {
            // Sections are filled only while showingTrackInfo is set.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title is shown as track_has_no_title rather than a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text together, or hides all
                // three when the value is null or empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its text,
                        // restoring the offset saved across recreation.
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_RADIO_PROGRESS) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried for station statistics, except a URI that failed last
                // time with an I/O or parse error, which gets the basic info immediately.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {
                            @Override
                            public void onStreamStats(final StreamStats metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // Only I/O and parse errors mark the URI as bad; any error clears
                                // the fetch state, closes the dialog and shows a toast.
                                if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
                                    lastBadHtml = uri;
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_RADIO_PROGRESS);
                                Toast.makeText(Radio252365.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                    else {
                        // showTrackInfo takes its title-only branch when the stats are null or the
                        // very object StreamStats.empty() returns.
                        showTrackInfo(item, StreamStats.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result is replaced by a blank TrackInfo, and the dialog work
                            // is posted through the handler so it runs on the activity's thread.
                            final TrackInfo metadata = info != null ? info : new TrackInfo("", "", "", "");
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_RADIO_PROGRESS);
                                        trackInfoTitle = metadata.getTitle();
                                        trackInfoAlbum = metadata.getAlbum();
                                        trackInfoArtist = metadata.getArtist();
                                        trackInfoYear = metadata.getYear();
                                        // Files have no station statistics, so that section stays
                                        // empty and hidden.
                                        trackInfoShoutcast = "";
                                        if (trackInfoShoutcast == null)
                                            trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        if (trackInfoDescription == null)
                                            trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_RADIO_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset paths are prefixed with the playlist folder when it is non-empty; for
                    // example folder "radio" and URI "a.mp3" open "radio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        infoTask = assetTask;
                        AssetFileDescriptor afd = null;
                        try {
                            String filePath = item.uri;
                            String concatenatedPath = playlist != null ? playlist.folder : null;
                            if (concatenatedPath != null && !"".equals(concatenatedPath))
                                filePath = concatenatedPath + "/" + filePath;
                            afd = getAssets().openFd(filePath);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_RADIO_PROGRESS);
                                        showToast(item.uri);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other items are read from their URI by a stream info task.
                        StreamInfoTask streamTask = new StreamInfoTask(metadataListener);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_RADIO_PROGRESS);
                        showToast(getString(R.string.no_current_track));
                    }
                });
            }
        }
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The running fetch; cancelled from the progress dialog and in onDestroy.
     */
    private TrackInfoTask infoTask;
    private View trackInfoView;
    boolean showingTrackInfo;
    private AudioItem pendingItem;
    /**
     * Volatile because the stream listener's error callback writes it, and that callback's thread
     * is not fixed by this class.
     */
    private volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Clears the fetch state at once, then on the handler's thread closes the progress dialog,
     * builds the title and statistics text, blanks the file-only fields and opens the info dialog.
     */
    private void showTrackInfo(AudioItem item, StreamStats metadata)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            final StreamStats final_metadata = metadata;
            final AudioItem final_item = item;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_RADIO_PROGRESS);
                    String sep = System.getProperty("line.separator");
                    if (final_metadata == null || final_metadata == StreamStats.empty()) {
                        trackInfoTitle = final_item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // A non-empty song title is added under the station title after a blank
                        // line; for example station "Jazz One" with song "Blue" becomes "Jazz
                        // One", a blank line, then "Blue".
                        trackInfoTitle = (final_metadata.getSongTitle().length() > 0) ?
                                final_item.title + sep + sep + final_metadata.getSongTitle() :
                                final_item.title;

                        final int connStatus = final_metadata.status;
                        // Any non-zero status counts as online.
                        final String connectionStatus = connStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        final int currentListeners = final_metadata.currentListeners;
                        final int totalListeners = final_metadata.uniqueListeners;
                        final String listenerStatus = getString(R.string.metadata_current_listeners, currentListeners, totalListeners);
                        final int peakListeners = final_metadata.peakListeners;
                        final String peakListenerStatus = getString(R.string.metadata_peak_listeners, peakListeners);
                        final int maxListeners = final_metadata.maxListeners;
                        final String maxListenerStatus = getString(R.string.metadata_max_listeners, maxListeners);
                        final int bitrate = final_metadata.bitrate;
                        final String bitrateStats = getString(R.string.metadata_bitrate, bitrate);
                        // The five status lines are joined with the platform line separator, with
                        // no separator after the last.
                        StringBuilder buf = new StringBuilder();
                        buf.append(connectionStatus).append(sep)
                                .append(listenerStatus).append(sep)
                                .append(peakListenerStatus).append(sep)
                                .append(maxListenerStatus).append(sep)
                                .append(bitrateStats);
                        trackInfoShoutcast = buf.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = final_item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_RADIO_TRACK_INFO);
                    isNewHtml(final_item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or for the URI recorded by the last I/O or parse failure.
     */
    private boolean isNewHtml(String fromUri) {
        return fromUri != null && !fromUri.equals(lastBadHtml);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252365.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tests whether the service
                // has no list or plays the list being replaced.
                final boolean playlistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat keeps the current list's mode on every load, OFF without a list.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist currentPlaylist2 = Radio252365_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    playlist = currentPlaylist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The loaded list is reconciled with the service's current track, given to the
                    // adapter, and written back through savePlaylist.
                    setCurrentPlaylistFrom(playlist);
                    setupAdapter();

                    savePlaylist();
                    // The service receives the new list only when it had none or played the old
                    // one.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev542436.app514676.Radio252365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252365.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as a load, but the list is not saved here because the EXPAND
                // request asked the manager to save after expanding; the spinner is hidden even
                // when no list arrived.
                final boolean playlistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist currentPlaylist2 = Radio252365_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    playlist = currentPlaylist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFrom(playlist);
                    setupAdapter();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252365.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev542436.app514676.Radio252365.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING hides the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }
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
            }
            else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Formats the title with album, artist and year in parentheses, appends the URI for remote
     * items, and wraps the result in the listening_to string; for example title "T", album "A" and
     * year "Y" give "T (A, Y)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear) { // !hasAlbum && !hasArtist && hasYear
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                text = title;
            }
            else {
                // An untitled item falls back to its URI, and a null item yields listening_to
                // around an empty text.
                String fromUri = item.uri;
                if (fromUri != null && fromUri.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Stays -1 when the display cannot be read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * -1 means no track to autoplay; onCreate fills it from the launch intent.
     */
    private int autoPlayTrack = -1;

    /**
     * Records the pending action, then requests storage access, after a rationale dialog when the
     * system asks for one; with access already granted, request codes 1, 2 and 3 set the ringtone,
     * notification and alarm sound, and other codes do nothing.
     */
    private void saveWithPermission(int requestCode, int playlistIndex) {
        pendingPermRequest = requestCode;
        pendingPlaylistIndex = playlistIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String dialogMessage = getString(R.string.file_save_permission_request);
                showPermissionDialog(dialogMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the stored request code; Cancel and any
                        // other button clear the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio252365.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermRequest = -1;
                                pendingPlaylistIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPlaylistIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // The pending request is completed in onRequestPermissionsResult
        }
        else {
            switch (requestCode) {
                case 1:
                    setSoundFromItem(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = -1;
            pendingPlaylistIndex = -1;
        }
    }

    /**
     * An empty result array, as when the request is interrupted, counts as denied; the pending
     * action is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPlaylistIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPlaylistIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPlaylistIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // In every case
        pendingPermRequest = -1;
        pendingPlaylistIndex = -1;
    }

    /**
     * -1 in both fields means no permission flow is waiting.
     */
    private int pendingPermRequest = -1;
    private int pendingPlaylistIndex = -1;

    /**
     * Asks first in the app's own dialog, then opens the system screen for modifying settings for
     * this package; the answer comes back through onActivityResult with code 50.
     */
    private void requestSettingsPermission(int requestCode, int playlistIndex) {
        pendingPermRequest = requestCode;
        pendingPlaylistIndex = playlistIndex;
        String dialogMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(dialogMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme makes the settings screen open on this application's
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermRequest = -1;
                        pendingPlaylistIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPlaylistIndex = -1;
            }
        });
    }

    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Access granted there resumes the stored action through saveWithPermission, which may
            // still ask for storage access; otherwise the pending action is dropped.
            case REQUEST_PERMISSION_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermRequest != -1 && pendingPlaylistIndex != -1)
                        saveWithPermission(pendingPermRequest, pendingPlaylistIndex);
                } else {
                    pendingPermRequest = -1;
                    pendingPlaylistIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so the check is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    private void hideRefreshProgress() {
        // Collapses the refresh item's action view if there is one and always drops any deferred
        // request.
        MenuItem item = refreshItem;
        if (item != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        progressWhenReady = false;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String dialogMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the list to the service and starts the track at the list's current index,
            // or 0 without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise they only
                // move the list's own cursor and redraw the rows, or show a toast without a list.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, announcing
                // the change with a toast.
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap steps repeat through OFF, ONE_TRACK and ALL_TRACKS and back to OFF; a
                // missing list or mode counts as OFF, so the first tap gives ONE_TRACK.
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
