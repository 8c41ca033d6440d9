/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. onCreate either builds the list from resource arrays or asks
 * Radio252410_PlaylistManager to load or expand it; the manager answers with local broadcasts that
 * replace the playlist field and hand it to the service. onStart binds the audio service and
 * registers three receivers; onStop saves an expandable list, unbinds and unregisters them, so
 * both must stay paired. The playlist field, the bound service reference and the track-info fields
 * are shared by the click handlers, the receivers, the managed dialogs and the saved-state code.
 * Per-row context menus route track info, ringtone setting, sharing and cache actions through
 * onContextItemSelected, with group ids selecting the action and item ids carrying the row
 * position.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so each row callback arrives with a playlist position that the methods
 * below use as an index into the playlist field.
 */
public class Radio252410 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;

    // Used to check parent chain to verify we can get back from a child activity.
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Set to true when the framework asks for a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Filled in onCreate; playTrack, refreshAdapter and several receivers dereference it without a
     * null check, so those paths rely on onCreate having run first.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the recycler. It is replaced when the playlist manager broadcasts a loaded
     * or expanded list, and swapped for the service's own instance on connect when both describe
     * the same list, so index and state changes are then seen by both sides.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingDialog;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Group id (1 ringtone, 2 notification, 3 alarm) of a ringtone request waiting on a permission
     * dialog or the system settings screen; -1 when nothing is waiting. It is read again in
     * onActivityResult and onRequestPermissionsResult.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position paired with permissionRequestCode; both are set together and reset to -1
     * together once the request is completed, refused or cancelled.
     */
    private int permissionItemId = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True when the resource arrays describe a list that must be loaded or expanded by the
     * playlist manager rather than built in place; it decides whether onStop saves the list and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Cancelled and dropped in onStop so a pending reconciliation does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the toast
     * already on screen instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Requests playing the first track once the service and the list are both ready;
     * refreshAdapter and the service connection clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Default ARGB colour for icons and texts in the controls bar until applyToolbarTheme derives
     * one from the toolbar theme or from a swatch.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * -1 marks the colour as not yet looked up; onCreate fills it from AppInfo only in that case.
     */
    int appAccentColor = -1;
    private int toolbarSwatchColor;
    /**
     * Computed by applyToolbarTheme from the themed accent colour, falling back to textColor when
     * the toolbar theme resource is missing.
     */
    private int controlsTint = 0xDFFFFFFF;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * True between onServiceConnected and unbind or disconnect; onStart and playTrack check it
     * together with audioBindPending to avoid binding twice.
     */
    private boolean audioBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called and cleared only when onStop unbinds, so a second
     * onStart before the connection arrives does not issue another bind.
     */
    private boolean audioBindPending = false;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * These flags gate both the context menu entries and their handlers, so an entry never added
     * cannot be acted on even if its group id arrives.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Phase of the blinking time display; each tick shows the time when this is true and hides it
     * otherwise, then flips it, so the text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Started when playback of this list is paused and stopped on stop, play, prepare and onStop;
     * stopping alone leaves the last visibility, which is why callers set the time view visible
     * again right after.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created on the thread that constructs the activity, so runnables posted from track-info
     * listeners run on the UI thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Track index requested through the launching intent's "AutoPlayTrack" extra; -1 means none.
     * It is consumed once, either on service connect or in refreshAdapter, and reset to -1 even
     * when playback was not started.
     */
    private int autoPlayIndex = -1;
    /**
     * Last text passed to setTrackTitle; it survives rotation through the saved state and is
     * compared against the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private int lastRotation = -1;
    /**
     * The refresh entry found in the options menu; null until the menu is created or when the menu
     * removes it, in which case show and hide requests only adjust progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh entry; it is true only for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu expands the
     * refresh entry once it has found it.
     */
    private boolean progressWhenReady;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers registered in onStart and removed in onStop go through this local manager, so
        // they only see broadcasts sent within this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio252410_activity_title);

        // The controls bar is a ViewStub; with NO_ID as the inflated id the inflated root keeps
        // whatever id its own layout gives it, and a failed inflate hides the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View controls = musicControlsStub.inflate();
            if (controls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not already cached and wired only when present, so a
        // layout without one of them does not crash.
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Looked up only while still -1, so a value already present on the instance is kept.
        if (appAccentColor == -1) {
            appAccentColor = AppInfo.getAccentColor(this);
        }
        // A restored track-info dialog or an interrupted track-info fetch makes trackInfoPending
        // true; that later forces loadPlaylist to accept a saved list of any age (0) instead of
        // the one-day limit, so the list is not rebuilt under the dialog.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Non-null only when the activity was saved while track info was still being fetched;
            // it counts as pending so the list load below behaves as for a shown dialog.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved status is written back at once so the title does not flash empty until the
            // service reports again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh launch; after a restore the autoplay request has already been
        // handled and must not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is not already loading, an expandable list is requested from the
        // manager and arrives by broadcast, while a plain one is built right here from the four
        // resource arrays and shown at once. While a load is running, the activity waits for its
        // broadcast and only decides on the refresh action.
        if (!Radio252410_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio252410_track_types,
                    R.array.Radio252410_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day: with no track info pending, a saved list older than that
                // is not accepted.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252410/radio_playlist_58";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Radio252410_track_files,
                        R.array.Radio252410_track_titles,
                        R.array.Radio252410_track_descriptions,
                        R.array.Radio252410_track_types);
                // The built list takes its shuffle mode from getShuffleMode, which here sees no
                // playlist yet and asks the service or falls back to SEQUENTIAL, and always starts
                // with repeat OFF.
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // After a restore the saved playlistExpandable value is kept; only a fresh start
            // recomputes it and ties needRefreshAction to it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio252410_track_types,
                        R.array.Radio252410_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is already expanding, the refresh entry shows progress now, or as
            // soon as the menu exists.
            if (Radio252410_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is kept in lastRotation.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text colour from the toolbar theme rather than
        // from a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();

        // Loads the content ad again into the same container once the delayed load fires.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252410_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Checks through the shared ParentChecker whether the parent chain can be reached for the
        // "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    /**
     * URI of the last live stream whose stats fetch failed with an IO or parse error; while a
     * stream's URI equals it, isNewHtml is false and the info dialog shows the stream title
     * without fetching again. It is volatile so a write from one thread is seen by another.
     */
    volatile String lastBadHtml;

    /**
     * Background pass that reconciles cache entries of every playlist item with the files on disk
     * and, when the service is bound, with its playback state; it returns whether any entry
     * changed. The activity field must be set before execute, since doInBackground dereferences it
     * directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio252410 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean didUpdate = false;
            // Nothing is reconciled without both a playlist and a bound cache service; the result
            // is then false and no refresh happens.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching switched off, every fileExists below is false. Every kept item
                // then loses its keep flag, and every downloaded item falls back to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    //  Using service.  Be more careful about playback states.
                    boolean matchingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current track. isCurrentTrack is only acted on together with
                    // matchingPlaylist.
                    AudioItem currentTrack = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled on each item, so cancelling from onStop stops it
                    // between items rather than mid-update.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A kept entry needs caching on and its cached file. Without the
                                // file, the keep flag is cleared.
                                if (cacheItem.cached) {
                                    // The file only counts as present when caching is on, the
                                    // service is still bound, the entry has a non-empty file name
                                    // and that name resolves to an existing file under the cache
                                    // path.
                                    boolean fileExists = cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName))
                                            .exists();
                                    if (!fileExists) {
                                        //  Should not be keepable without existing file.
                                        activity.audioCacheService.setFlag(uri, false);
                                        didUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        //  Caching is off in the settings or the file doesn't exist.
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    didUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is only downloaded when auto-download is allowed
                                // and the item is downloadable and not a live stream; otherwise it
                                // stays queued.
                                if (queueAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!matchingPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    didUpdate = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // entry as it is.
                            if (matchingPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    didUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the kept and downloaded checks run;
                    // playback states in the cache are left untouched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        //  Should not be keepable without existing file.
                                        activity.audioCacheService.setFlag(uri, false);
                                        didUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        //  Caching is off in the settings or the file doesn't exist.
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed into a Boolean, which onPostExecute unboxes again.
            return didUpdate;
        }

        @Override
        protected void onPostExecute(Object result) {
            final boolean didUpdate = (Boolean)result;
            // A cancelled task or a missing recycler skips the redraw even when entries changed.
            if (!isCancelled() && didUpdate && activity.recycler != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recycler.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 a recycler reports for a row without a position, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String logId = getEventName();
        String logDetail = getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id and the action as its group id;
     * onContextItemSelected reads both back. The ringtone entry additionally requires a device
     * with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // Track info is only offered when the row resolves to an item; otherwise the menu gets a
        // generic header and only the remaining entries.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (canSetRingtone && isPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int groupId = item.getGroupId();
        final int itemId = item.getItemId();
        // An item id of -1 has no row behind it and is passed to the base class untouched.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (groupId) {
            // Records the row's item and shows the progress dialog; onPrepareDialog for that id
            // then starts the fetch for pendingTrackItem.
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(AUDIO_DIALOG_ID_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            // On devices that guard system settings, the ringtone flow first sends the user to the
            // write-settings screen; the group and position are stored so onActivityResult can
            // continue with requestRingtoneSet.
            case 1: {
                // Ringtone
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                // Notification sound
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                // Alarm sound
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Shares the row's now-playing text as plain text; failures to find a playlist or item
            // are reported by toast and start no activity.
            case 4: {
                // Share
                if (canShare) {
                    Intent intent = null;
                    int errorResourceId = -1;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String share = getNowPlayingText(audioItem);
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, share);
                        } else {
                            errorResourceId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResourceId = R.string.error_no_playlist;
                    }
                    if (errorResourceId != -1) {
                        Toast.makeText(this, errorResourceId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Builds a pending play request for AudioService and hands it to the cache service,
            // which starts it once caching allows. Two separate request codes from
            // RequestCodes.next keep the play and load PendingIntents distinct, because with flags
            // 0 an intent matching an existing one with the same request code would reuse it and
            // keep its old extras.
            case 11: {
                // Play while caching
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist thisPlaylist = playlist;
                        final String displayName = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class)
                                .putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", itemId)
                                .putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (thisPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252410_PlaylistManager.getActionPrefix());
                        if (displayName != null && !displayName.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", displayName);
                        }
                        // The nested load intent lets the service reload this activity's saved
                        // playlist file when it runs the play request.
                        Intent loadIntent = Radio252410_PlaylistManager.createLoadIntent(this, "Radio252410_playlist.json");
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with autoplay set and the pending play
                            // intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent streamIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                streamIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                streamIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                streamIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(streamIntent);
                            }

                            String logId = getEventName();
                            String logDetail = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // A bound cache service downloads directly and the inner break skips startService;
            // unbound, a DOWNLOAD intent without autoplay is started instead. Live streams and
            // non-downloadable items are ignored.
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.download(audioItem.uri);
                            break;
                        }
                        startService(intent);
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without one nothing happens.
            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(itemId);

                String logId = getEventName();
                String logDetail = getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop only act when the service is playing this same list and the row is
            // its current track, so a context menu on another row cannot interrupt unrelated
            // playback. Autoplay is switched off before the action is sent.
            case 16: {
                // Pause
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the current track of this list, playback is stopped on the service and the
            // cached size reset to 0; for any other row only the cached size is reset. Rows are
            // redrawn only if something was changed.
            case 18: {
                // Cancel playback
                boolean refreshAdapter = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(itemId), 0);
                        }
                        refreshAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(itemId), 0);
                        refreshAdapter = true;
                    }
                }
                if (refreshAdapter) {
                    RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletion follows the same split as downloading: a direct call when the cache service
            // is bound, a DELETE intent otherwise.
            case 19: {
                // Delete downloaded track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        Intent intent;
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                            break;
                        }
                        startService(intent);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every group handled above reports true, even when a guard made it do nothing, so the
        // base class never sees those selections.
        return true;
    }

    /**
     * Managed dialogs: the progress dialog is only created here, and its fetch is started in
     * onPrepareDialog. Cancelling it cancels the running fetch and removes the dialog so the next
     * request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case AUDIO_DIALOG_ID_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(AUDIO_DIALOG_ID_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            case AUDIO_DIALOG_ID_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps a closed dialog from
                                // being reported as shown in the saved state.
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
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Item whose track info is being fetched; null when no fetch is running. It is saved with the
     * instance state so a restore knows a fetch was interrupted.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask infoTask;

    /**
     * The progress dialog's preparation picks a fetch by item kind: live streams fetch stream
     * stats unless their URI failed last time, assets read tags from the asset file, and other
     * items read tags from their URI. Each path ends by removing the progress dialog and, except
     * on a stats error, showing the track-info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case AUDIO_DIALOG_ID_TRACK_INFO_PROGRESS: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose URI is stored in lastBadHtml skips the fetch and shows
                        // its title with empty stats.
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {
                                @Override
                                public void onStreamStats(StreamStats streamStats) {
                                    showTrackInfo(audioItem, streamStats);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // ERROR_IO and ERROR_PARSE keep the uri in lastBadHtml.
                                    if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                        lastBadHtml = uri;
                                    }
                                    infoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(AUDIO_DIALOG_ID_TRACK_INFO_PROGRESS);
                                    Toast.makeText(Radio252410.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            infoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamStats.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        // The listener may be called off the UI thread, so it clears the fetch
                        // state at once and posts the dialog changes to the handler.
                        final TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo metadata) {
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(AUDIO_DIALOG_ID_TRACK_INFO_PROGRESS);
                                            if (metadata != null) {
                                                // Each tag falls back to the playlist item's own
                                                // value when missing or empty; for example an empty
                                                // metadata title with an item title of "News" yields
                                                // "News".
                                                trackInfoTitle = (metadata.title == null || metadata.title.length() == 0) ? audioItem.title : metadata.title;
                                                trackInfoAlbum = (metadata.album == null || metadata.album.length() == 0) ? audioItem.album : metadata.album;
                                                trackInfoArtist = (metadata.artist == null || metadata.artist.length() == 0) ? audioItem.artist : metadata.artist;
                                                trackInfoYear = (metadata.year == null || metadata.year.length() == 0) ? audioItem.year : metadata.year;
                                            } else {
                                                trackInfoTitle = audioItem.title;
                                                trackInfoAlbum = audioItem.album;
                                                trackInfoArtist = audioItem.artist;
                                                trackInfoYear = audioItem.year;
                                            }
                                            // Non-stream items have no stream stats, so that
                                            // section is emptied and the dialog starts at the top.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(AUDIO_DIALOG_ID_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String uri = audioItem.uri;
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder "radio" with uri "a.mp3" opens "radio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                task.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onTrackInfo(null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch; the removal is posted so
                    // it runs after showDialog has finished with this dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(AUDIO_DIALOG_ID_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
            // Fills the track-info view from the trackInfo fields; each optional section has a
            // heading, a divider and a text, all shown only when its value is non-empty and all
            // hidden otherwise. A missing title falls back to the track_has_no_title string.
            case AUDIO_DIALOG_ID_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll offset is applied in a posted runnable so it runs
                                // after the view has been laid out with its new text; it is only
                                // restored when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * On connect the service reference is taken from the binder's serviceRef, which can yield
     * null, hence the checks that follow. Controls and time are synced first, then the playlist is
     * reconciled with the service and any pending autoplay is started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            audioBound = true;

            updatePlaybackState();

            // A paused service on this list starts the blinking time display right away.
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list or an empty one receives this activity's list; a service
                // already playing the same list supplies its own instance, which replaces the
                // local one and is pushed into the adapter.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // The intent's autoplay index wins over the pending first-track request, and both
                // are cleared before playing so the connection cannot start playback twice.
                if (autoPlayIndex >= 0) {
                    int trackIndex = autoPlayIndex;
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                    playTrack(trackIndex);
                } else if (autoPlayPending) {
                    autoPlayPending = false;
                    playTrack(0);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            audioBound = false;
        }
    };

    /**
     * On connect the cache service first preloads the shared cache file and then switches to this
     * activity's cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252410_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingDialog = null;
        }
    };

    private boolean isPlayingPlaylist() {
        // True only when the bound service's current list is the same list as the one shown here;
        // the controls and receivers use it to ignore playback of other lists.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isPhoneDevice() {
        // A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE excludes
        // ringtone setting.
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only acts when the service plays this list. The title is taken from the service only when
     * trackTitleView is null, which playTrack and onStop arrange, and the time shows "0:00" when
     * the service reports -1. While playing, any queued progress update is removed before one is
     * queued for 1000 ms later, so repeated calls keep a single update cycle.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String text;
                if (position != -1) {
                    text = TimeFormatter.format(position);
                } else {
                    text = "0:00";
                }
                setCurrentTimeText(text);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                String text = "0:00";
                setCurrentTimeText(text);
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The pause button replaces the play button only while playing this list; in every other case
     * play is shown and pause hidden. The stop button is not touched here.
     */
    private void updateControls(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Composes the share and status text from an item. A title "Morning" with artist "A", no album
     * and year "1999" gives "Morning (A, 1999)"; a remote item appends a space and its URI; an
     * item without title uses its URI alone. The result is wrapped in the listening_to format
     * string, so even a null item returns that string with an empty argument.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                final String trackTitle = item.title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                nowPlaying = trackTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Refuses when external storage is not mounted, when the item is a live stream, or when a
     * ringtone is requested on a device without telephony; otherwise it passes item, folder and
     * type to SetRingtoneService and returns without waiting for the result.
     */
    private void setRingtone(int itemId, int type) {
        if (isStorageMounted()) {
            int errorResourceId = -1;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    errorResourceId = R.string.error_could_not_get_selected_item;
                }
            } else {
                errorResourceId = R.string.error_no_playlist;
            }
            if (errorResourceId != -1) {
                Toast.makeText(this, errorResourceId, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by the ringtone flow are mapped; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    /**
     * Refreshes the position every 1000 ms while the service is playing and stops rescheduling
     * itself once it is not. With a seek bar present it also moves the bar and reschedules through
     * it; otherwise only the time text is updated and the time view carries the next update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        text = TimeFormatter.format(position);
                    } else {
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Request code 50 comes back from the write-settings screen, which reports no usable result,
     * so permission is checked again; if granted, the stored ringtone request continues, otherwise
     * it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemId != -1) {
                    requestRingtoneSet(permissionRequestCode, permissionItemId);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play hands this list to the service and starts its current index, or index 0 without a list.
     * Previous and next are forwarded to the service only when it plays this list; otherwise they
     * just move the local list's current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String logId = getEventName();
                    String logDetail = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
                // the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                }
            }
        }
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Menu choices leave handled false when they fall through, so the base class also gets a
     * chance at them; the shuffle entries take that path.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved first so the rebuilt list can return to it when
            // refreshAdapter restores it.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();

                String logId = getEventName();
                String logDetail = getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode =
                        (item.getItemId() == R.id.shuffle_mode_on) ?
                            Playlist.ShuffleMode.SHUFFLE :
                            Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Repeat can only be chosen with a list present; without one the item is left to
                // the base class.
                if (playlist != null) {
                    if (item.getItemId() == R.id.repeat_mode_all) {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    } else if (item.getItemId() == R.id.repeat_mode_single) {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    }
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // Prefers the service's now-playing text, skipped when it equals the no_track string,
            // plus the URI of a remote current item; without a service track it uses the local
            // list's current item, and as a last resort the app name.
            case R.id.share: {
                String share = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null
                            && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    share = getNowPlayingText(audioItem);
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list, then restores the saved
     * scroll position. Autoplay runs only when the service is stopped, or paused on a different
     * list, so a list already paused here is not restarted; the index is cleared even if it was
     * not played.
     */
    private void refreshAdapter() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252410));
        } else {
            PlaylistAdapter mediaAdapter = (PlaylistAdapter)recycler.getAdapter();
            if (mediaAdapter != null) {
                mediaAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped();
                if (canPlay || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped();
                if (canPlay || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sets the current index first, then looks up the item through the adapter; a position the
     * adapter cannot resolve aborts before anything is sent. With a service, the list is handed
     * over and a play intent for the position started; the same intent is used to bind when no
     * connection exists yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter mediaAdapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = null;
        if (mediaAdapter != null) {
            item = (AudioItem)mediaAdapter.getItem(position);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes updatePlaybackState look it up again and refill
            // it from the service.
            trackTitleView = null;
            if (!audioBound) {
                audioBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Coming back to an expandable list re-reads the manager's status: an expanded list is
     * expanded again, a saved one reloaded with a one-day age limit, and other statuses leave the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252410_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror the reads in onCreate. The dialog's scroll offset is captured only while the
     * track-info dialog is shown; otherwise no offset is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with a START intent unless already bound or a bind is pending, then registers each
     * receiver only if onStop has cleared it. The final updatePlaybackState has an effect only
     * when a connection from an earlier start is still present.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252410.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252410.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252410.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackState();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * The request code is the ringtone group id passed by requestRingtoneSet; a grant resumes
     * setRingtone with the stored position. The stored request is cleared afterwards for every
     * code, including those handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is written to preferences on every pause so refreshAdapter can scroll
        // back to it.
        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * A background colour of -1 means no swatch colour, and the controls keep their background;
     * the text colour is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarSwatchColor = bgColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * A text colour of -1 is replaced by the toolbar theme's text colour, keeping the previous
     * value when no theme is set. Icons are tinted with SRC_IN, so only their shape keeps and
     * their colours are replaced by the text colour.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.textColor = textColor;
        }

        controlsTint = this.textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlsTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.textColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.textColor);
        }
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }


    @Override
    public void onStop() {
        super.onStop();

        // Expandable lists are saved on every stop unless a save is already running.
        if (playlistExpandable && !Radio252410_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped so they are looked up again after restart, and the refresh
        // action's progress is collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its listener does not show a dialog on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list travels through the manager's static current playlist rather than the intent, so it
     * must be set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252410.PlaylistManager.action.SAVE", null, this, Radio252410_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252410_playlist.json");
        Radio252410_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A max age of 0 is passed when track info was pending at creation, and one day in all other
     * calls here.
     */
    private void loadPlaylist(long maxLifetimeMillis) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252410.PlaylistManager.action.LOAD", null, this, Radio252410_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252410_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLifetimeMillis);
        startService(intent);
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the first fully visible row saved by saveScrollPosition, or to row 0 when
            // nothing is stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row was fully visible, and row 0 is stored instead. The player state
            // name and current index are stored too, and commit writes them synchronously.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The local list's mode wins, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Applies the mode to both the local list and the service's list, which may be the same
     * instance, and persists it as "PLAYLIST_MODE"; a null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Mirrors setShuffleMode for repeat, persisting "REPEAT_MODE"; the service receives the mode
     * through its own setter.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Puts an empty list carrying this list's name and modes into the manager before starting it
     * with the four resource array ids and the save file name. SAVE_AFTER_EXPANDING makes the
     * manager save the result; the PLAYLIST_EXPANDED broadcast then replaces the list here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252410.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252410_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252410/radio_playlist_58";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio252410_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252410_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252410_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252410_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252410_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252410_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    // Hands a newly loaded playlist to the service, keeping the current track when the service plays the same list.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this activity's current list, no index is carried
                // over; only the player state is copied below.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // For the same list in a new instance, the service's current index is kept if
                    // it still points at the service's current item; otherwise the item is
                    // searched in the new list by identity and then by URI. Example: index 4 no
                    // longer matches, the item is found by URI at 6, so 6 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a list, even one from a
                // different source than the new list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static final int AUDIO_DIALOG_ID_TRACK_INFO_PROGRESS = 3;
    private static final int AUDIO_DIALOG_ID_TRACK_INFO = 2;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share entry is pinned as an always-shown action with its own icon; the refresh entry
        // is removed unless needed, and a progress request made before the menu existed is applied
        // now.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        handled = super.onCreateOptionsMenu(menuInflater, menu, false);

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the pending request, then explains why the permission is needed. OK opens the system
     * write-settings screen for this package with request code 50; cancel, negative or dismissal
     * drops the stored request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        permissionRequestCode = requestCode;
        permissionItemId = itemId;
        showPermissionDialog(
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
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                });
    }

    /**
     * Without storage permission the group id becomes the permission request code, with a
     * rationale dialog first when the system advises one; the answer arrives in
     * onRequestPermissionsResult. With permission the matching ringtone type is set at once and
     * the stored request cleared.
     */
    private void requestRingtoneSet(int groupId, final int itemId) {
        permissionRequestCode = groupId;
        permissionItemId = itemId;
        boolean havePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!havePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio252410.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio252410.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            }
        } else {
            switch (groupId) {
                case 1:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument;
     * dismissing the dialog calls the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Filled by the track-info fetch paths, read by onPrepareDialog to fill the dialog, and saved
     * and restored with the instance state so a shown dialog keeps its content over rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    boolean showingTrackInfo;

    /**
     * Shows stream stats in the info dialog. With stats, a song title is appended after a blank
     * line ("Radio" and "Song" give "Radio", two line separators, then "Song") and five status
     * lines are built, online when status is non-zero. The artist, album and year fields are
     * emptied for streams.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamStats streamStats) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(AUDIO_DIALOG_ID_TRACK_INFO_PROGRESS);
                    String streamStatsString = "";
                    // StreamStats.empty() is compared by reference, so only that very instance
                    // counts as having no stats.
                    if (streamStats != null && streamStats != StreamStats.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        if (streamStats.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSep + lineSep + streamStats.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        streamStatsString = getString((streamStats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, streamStats.currentListeners, streamStats.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, streamStats.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, streamStats.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, streamStats.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = streamStatsString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(AUDIO_DIALOG_ID_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String url) {
        // A null URL is never treated as new, so a stream without a URI skips the stats fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are ignored.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces the local one, keeping the
     * current repeat mode (OFF without one) and the shuffle mode from getShuffleMode. A list that
     * could not be loaded triggers an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service only gets the new list when it
                // has none or plays the same list as the old one.
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                // Repeat keeps the current list's mode (OFF without one) on every freshly loaded
                // list. Shuffle comes from getShuffleMode.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Radio252410_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    // A loaded list is saved again right away so the stored copy matches what is
                    // shown.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();
                    // After a load, a paused service on this list restarts the blinking time
                    // display.
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Radio252410_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev542436.app514676.Radio252410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev542436.app514676.Radio252410.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusString = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // valueOf throws for a status name not in PlaylistStatus; of the known
                    // statuses only ERROR_EXPANDING hides the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this list, so playback of another list
     * does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // Stopped resets bar and time, shows play and blanks a title other than no_track;
                // Playing refreshes state and shows pause; Preparing takes the title from the
                // service and resets the time; Paused shows play and starts the blink. Every state
                // ends with a redraw of all rows.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControls(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackState();
                        updateControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Paused: {
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                }
                RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in SEEK_POSITION and defaults to 0 when missing, showing
                // "0:00".
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text arriving while the
                // service is stopped blanks the title, unless the title already shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                // An error message, when present, replaces the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before API 23 writing system settings needs no runtime grant, so the check passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private void hideRefreshAction() {
        // Collapses the refresh entry if the menu exists and drops any pending request to expand
        // it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void showRefreshAction() {
        // Without a menu yet the request is remembered in progressWhenReady, which
        // onCreateOptionsMenu applies once it finds the refresh entry.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }
}
