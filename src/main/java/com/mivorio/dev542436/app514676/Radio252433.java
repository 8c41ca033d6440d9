/*
 * Shows a radio playlist in a list, and lets the user play it through AudioService, download
 * tracks through AudioCacheService, view track info and share or set tracks as sounds. onCreate
 * either builds the playlist at once from resource arrays or asks Radio252433_PlaylistManager to
 * load or expand it. In the second case, PlaylistManagerReceiver installs the result when the
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives. onStart binds the audio service and
 * registers the local-broadcast receivers, and onStop undoes both and saves an expandable
 * playlist. playerConnection and syncServicePlaylist keep the service and the shown playlist
 * pointing at the same list, and AudioServiceReceiver mirrors service state changes in the
 * buttons, title and time. The autoplay request, the pending sound request and the track-info
 * fields are shared state that several callbacks read and clear, so their order matters.
 */
package com.mivorio.dev542436.app514676;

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
 * The adapter built in setupAdapter receives this activity three times, as context, item-click
 * listener and context-menu listener, so onItemClick and onCreateItemContextMenu are invoked by
 * PlaylistAdapter rather than by the framework.
 */
public class Radio252433 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener

{

/**
 * -1 means not yet read. onCreate fills it from AppInfo only while it is still -1, and the share
 * paths pass it to AppInfo.getAppName to build the fallback "listening to" text.
 */
int appAccentColor = -1;
/**
 * Null until onCreate builds a static list or a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
 * installs one. onServiceConnected may swap in the service's own instance when isSamePlaylist
 * matches, so most methods null-check it.
 */
private Playlist playlist;
/**
 * A track index from the launching intent, or -1 when there is none. onServiceConnected or
 * setupAdapter, whichever first finds both service and playlist, plays it and resets it to -1, so
 * it is used at most once.
 */
private int autoPlayTrack;
private static boolean sEnabled = true;
/**
 * Static, so every instance of this activity shares one checker; isParentReachable asks it about
 * the "material" parent.
 */
private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();
/**
 * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2). onSaveInstanceState reads its
 * scroll view to keep the offset across recreation.
 */
private View trackInfoView;
/**
 * Scroll offset and text sections of the last track-info result. They are saved to and restored
 * from the bundle so dialog 2 can be refilled after recreation without a new lookup.
 */
int trackInfoScrollY;
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * Last text given to setTrackTitle, kept even when the title view is missing so it can be saved
 * and reapplied in onCreate. Stopped handling compares it with the no_track string.
 */
private String statusText;
/**
 * Item whose info is being fetched. It is set before showDialog(3), and it is non-null in the
 * saved bundle only while a lookup is running; onCreate treats that case as a restart.
 */
AudioItem gettingTrackInfoItem;
/**
 * Taken from the binder in onServiceConnected and nulled in onDestroy; every use is guarded
 * because broadcasts and clicks can arrive before binding completes.
 */
private AudioService audioService;
/**
 * The running track-info task. The progress dialog's cancel listener and onDestroy cancel it, and
 * each completion or error path clears it.
 */
TrackInfoTask backgroundTask;
private AudioCacheService audioCacheService;
/**
 * URL of the last live stream whose info lookup failed with an IO or parse error. It is stored in
 * the bundle under "LastBad7Html" so a failing stream is not retried after recreation.
 */
volatile String lastBadHtml;
/**
 * True when the resource arrays describe a playlist that the manager service must expand and store
 * as JSON, rather than one built directly. It decides whether onRestart reloads and whether onStop
 * saves.
 */
private boolean playlistExpandable;
/**
 * When true, track 0 is played once service and playlist are both present; each autoplay path
 * clears it after use.
 */
private boolean pendingAutoPlay;
/**
 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
 */
private boolean retainingConfig;
private LocalBroadcastManager broadcastManager;
/**
 * These receivers are registered in onStart only while null, and onStop unregisters and nulls
 * them, so each is registered at most once per started period.
 */
private AudioServiceReceiver audioReceiver;
private SetRingtoneReceiver ringtoneReceiver;
private PlaylistManagerReceiver playlistReceiver;
private CacheSyncTask cacheSyncTask;
/**
 * The refresh menu item, or null when the menu lacks one. The refresh animation expands and
 * collapses its action view.
 */
private MenuItem refreshItem;
/**
 * Sound request waiting for a settings grant or a runtime permission: type 1, 2 or 3 and the list
 * position. -1 in either field means nothing is pending, and each outcome resets both.
 */
private int pendingRequestType;
private int pendingItemIndex;
/**
 * Read from PodcastPreferences in each onStart.
 */
private PlayerType playerType;
private ImageButton playButton;
private ImageButton pauseButton;
private ImageButton stopButton;
/**
 * Status-bar colour from onToolbarSwatchReady, used as the controls' background.
 */
private int toolbarSwatch;
/**
 * Tint for the control icons and text. applyThemeColor recomputes it, and accentColor follows from
 * it.
 */
private int themeColor;
private int accentColor;
/**
 * boundService is true between onServiceConnected and unbinding. bindingService marks a bind that
 * is already requested, so onStart does not bind twice.
 */
private boolean boundService;
private boolean bindingService;
private boolean boundCacheService;
/**
 * One toast reused by showToast, so each new message replaces the text of the same toast.
 */
private Toast toast;
/**
 * These flags gate both the context-menu entries added in onCreateItemContextMenu and the matching
 * handlers in onContextItemSelected.
 */
private boolean canSetRingtone;
private boolean canSetNotification;
private boolean canSetAlarm;
private boolean canShare;
private boolean showShareAction;
/**
 * Flipped on each blinkTimer tick to show or hide the time text while playback is paused.
 */
private boolean blinkOn;
/**
 * Records a refresh animation asked for before the menu item existed. onCreateOptionsMenu starts
 * it once refreshItem is found, and it survives recreation through the bundle.
 */
private boolean startProgressWhenReady;
/**
 * Whether the options menu keeps the refresh item; it is only true for expandable playlists.
 */
private boolean needRefreshAction;
/**
 * Created in the constructor, so runnables posted to it run on the activity's main thread; the
 * track-info code uses it to touch dialogs from task callbacks.
 */
private final Handler handler;
private int lastRotation;
/**
 * Views looked up lazily and cached. onStop and playTrack null trackTitleView so that the next
 * updateControls fetches the title again.
 */
private SeekBar seekBar;
private TextView currentTimeView;
private TextView trackTitleView;

/**
 * Created in onCreate. setupAdapter gives it its adapter, and list position is saved and restored
 * through layoutManager.
 */
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;

/**
 * True while dialog 2 is open; its OK and cancel handlers clear it. If it is true when onCreate
 * runs, the playlist is loaded with a max age of 0.
 */
boolean showingTrackInfo;
private TrackInfoLoader cacheLoader;


/**
 * Sets every index and request field to the -1 "none" value before onCreate runs.
 */
public Radio252433() {
    super();
    appAccentColor = -1;
    playlist = null;
    autoPlayTrack = -1;
    pendingRequestType = -1;
    pendingItemIndex = -1;
    playerType = PlayerType.STREAM;
    toast = null;
    // -1 & 0xDFFFFFFF evaluates to 0xDFFFFFFF, so the field starts with one bit cleared rather
    // than as -1. applyThemeColor replaces it once a colour is found.
    themeColor = -1 & 0xDFFFFFFF;
    accentColor = -1 & 0xDFFFFFFF;
    canShare = true;
    // Copies canShare, so share is shown as a toolbar action whenever sharing is allowed.
    showShareAction = canShare;
    canSetRingtone = false;
    canSetNotification = false;
    canSetAlarm = false;
    boundService = false;
    bindingService = false;
    blinkOn = false;
    handler = new Handler();
    lastRotation = -1;
    autoPlayTrack = -1;
} // Radio

@Override
protected boolean isToolbarEnabled() {
    return true;
}

@Override
protected void setContentView() {
    setContentView(R.layout.audio_main);
} // setContentView

@Override
public void onCreate(Bundle icicle) {
    // Builds the views, restores the saved state, then loads or builds the playlist. The state
    // must be restored first, because the load's max age depends on showingTrackInfo and on the
    // restart flag.
    super.onCreate(icicle);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio252433_activity_title);

    // Replaces the stub with the radio_controls layout. NO_ID keeps the inflated root's own id
    // instead of giving it a new one.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
        stub.setLayoutResource(R.layout.radio_controls);
        stub.setInflatedId(View.NO_ID);
        if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
        }
    } // if

    playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
        playButton.setOnClickListener(this);
    }

    pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
        pauseButton.setOnClickListener(this);
    }

    stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) {
        stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The list's size does not depend on its contents, so RecyclerView can skip a relayout of
    // itself when items change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean isRestarting = false;

    if (appAccentColor == -1) {
        appAccentColor = AppInfo.getAccentColor(this);
    }

    // Restores the track-info snapshot, the refresh flags and the title from the previous
    // instance.
    if (icicle != null) {
        showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
        lastBadHtml = icicle.getString("LastBad7Html");

        // A parcelled item means a track-info lookup was running, so the playlist is reloaded at
        // once (max age 0) instead of waiting.
        gettingTrackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
        if (gettingTrackInfoItem != null) {
            isRestarting = true;
        }

        trackInfoTitle = icicle.getString("TrackInfoTitle");
        trackInfoAlbum = icicle.getString("TrackInfoAlbum");
        trackInfoArtist = icicle.getString("TrackInfoArtist");
        trackInfoYear = icicle.getString("TrackInfoYear");
        trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
        trackInfoDescription = icicle.getString("TrackInfoDescription");
        trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

        // The saved title is reapplied straight away, so the controls show it before the service
        // reconnects.
        statusText = icicle.getString("StatusText");
        if (statusText != null) {
            setTrackTitle(statusText);
        }

        // These values override the defaults only when a bundle exists; a fresh start keeps the
        // false defaults until the playlist branch below.
        startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
        needRefreshAction = icicle.getBoolean("NeedRefreshAction");
        playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
    } // if

    Intent intent = getIntent();
    // AutoPlayTrack is read only on a fresh start. autoPlayTrack is not saved in the bundle, so a
    // recreated activity keeps -1 and does not replay the track.
    if (intent != null && icicle == null) {
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        intent.getBooleanExtra("fromNotification", false);
    } // if
    pendingAutoPlay = false;

    // The playlist is decided only while the manager service is idle. If it is loading or
    // expanding, its result will arrive by broadcast, so nothing is started here.
    if (!Radio252433_PlaylistManager.isLoadingOrExpanding(this)) {
        playlistExpandable =
                Playlist.isExpandable(this,
                            R.array.Radio252433_track_types,
                            R.array.Radio252433_track_files);

        if (playlistExpandable) {
            needRefreshAction = true;
            // Max age is 0 when a dialog must be refilled or a lookup restarted, and otherwise
            // 24*60*60*1000 = 86,400,000 ms, one day. A stored JSON file older than that is
            // expected to come back as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
            loadPlaylist(showingTrackInfo || isRestarting ? 0 : 24 * 60 * 60 * 1000);
        }
        else {
            // Static path: the playlist is built synchronously from the four resource arrays and
            // shown at once, so no manager broadcast is involved.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.name = "Radio252433/radio_playlist_72";
            Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                    R.array.Radio252433_track_files,
                    R.array.Radio252433_track_titles,
                    R.array.Radio252433_track_descriptions,
                    R.array.Radio252433_track_types);
            loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
            loadedExpander.shuffleMode = currentShuffleMode();
            loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
            // The owner class name is recorded on the playlist, as in expandPlaylist.
            loadedExpander.ownerClassName = getClass().getName();
            playlist = loadedExpander.build();
            setupAdapter();
        } // if static playlist
    }
    else {
        // The manager is busy. A fresh start recomputes the expandable flag, while a recreation
        // keeps the value restored from the bundle.
        if (icicle == null) {
            playlistExpandable =
                Playlist.isExpandable(this,
                        R.array.Radio252433_track_types,
                        R.array.Radio252433_track_files);
            needRefreshAction = playlistExpandable;
        } // if

        // An expansion started by an earlier instance is still running, so the spinner is
        // restarted until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        if (Radio252433_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
        } // if
    } // if

    // The volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The display rotation at creation is recorded in lastRotation.
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
        lastRotation = display.getRotation();
    } // if

    // -1 tells applyThemeColor to take the colour from the toolbar theme; onToolbarSwatchReady may
    // apply a real colour later.
    applyThemeColor(-1);
} // onCreate

/**
 * Hands the manager an empty playlist with this activity's modes through setCurrentPlaylist, then
 * starts the EXPAND action with the resource array ids and the JSON file name.
 * SAVE_AFTER_EXPANDING asks it to store the result. The outcome comes back as PLAYLIST_EXPANDED or
 * ERROR, both handled by PlaylistManagerReceiver.
 */
private void expandPlaylist() {
    Intent intent =
            new Intent("com.mivorio.dev542436.app514676.Radio252433.PlaylistManager.action.EXPAND",
                    null, getApplicationContext(), Radio252433_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio252433/radio_playlist_72";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = currentShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    // The playlist is stored on the manager before the service is started, so it is in place when
    // the EXPAND intent is processed.
    Radio252433_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio252433_track_files);
    intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio252433_track_titles);
    intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio252433_track_descriptions);
    intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio252433_track_types);
    intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252433_playlist.json");
    intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner runs until the expansion broadcast, an expansion error or onStop collapses it.
    startRefreshAnimation();
}

@Override
protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio252433_activity_title);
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
protected boolean isParentReachable() {
    // Delegates to the shared static checker with the "material" key.
    return navigationChecker.isReachable(this, "material");
}

@Override
protected boolean isDetailActivity() {
    return false;
}

/**
 * statusBar -1 means no swatch, and the controls keep their background. The toolbar colour is
 * passed on as is, so a -1 there also makes applyThemeColor fall back to the theme.
 */
@Override
protected void onToolbarSwatchReady(int statusBar, int toolbar) {
    if (statusBar != -1) {
        toolbarSwatch = statusBar;
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
        if (linearLayout != null) {
            linearLayout.setBackgroundColor(toolbarSwatch);
        } // if
    } // if
    applyThemeColor(toolbar);
}

@Override
public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
} // onDelayedAdLoad

/**
 * The parameter shadows the field. -1 derives the text colour from the toolbar theme. If the theme
 * attribute is missing, the field keeps its previous value, which starts as the constructor's
 * masked value.
 */
private void applyThemeColor(int themeColor) {
    if (themeColor == -1) {
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            this.themeColor = themeColor;
        } // if
    }
    else {
        this.themeColor = themeColor;
    } // if themeColor

    // The accent defaults to the theme colour and is replaced by the toolbar theme's accent only
    // when that theme exists.
    accentColor = this.themeColor;

    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
        accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
    } // if

    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null) {
        // SRC_IN keeps each icon's shape and paints it fully in the theme colour.
        playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    } // if
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null) {
        pauseImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    } // if

    TextView trackTitleText = (TextView) findViewById(R.id.track_title);
    if (trackTitleText != null) {
        trackTitleText.setTextColor(this.themeColor);
    }

    TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null) {
        currentTimeText.setTextColor(this.themeColor);
    }

    ImageView stopImage = (ImageView) findViewById(R.id.stop);
    if (stopImage != null) {
        stopImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    } // if
} // applyThemeColor

/**
 * Reports whether the device has a phone radio. A missing TelephonyManager counts as capable, so a
 * ringtone entry is only hidden when the phone type is known to be NONE.
 */
private boolean isPhoneCapable() {
    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    if (tm != null) {
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } // if
    return true;
}

/**
 * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row already detached, are
 * ignored before playTrack.
 */
@Override
public final void onItemClick(int position) {
    if (position < 0) {
        return;
    } // if
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
} // onItemClick

// handle context menu item click; request types 1, 2 and 3 stand for ringtone, notification and alarm
@Override
public boolean onContextItemSelected(MenuItem item) {
    // onCreateItemContextMenu stores the playlist position as the item id and the action as the
    // group id, so both are read back here. Id -1 is never a position and goes to the superclass.
    int position = item.getItemId();
    if (position == -1) {
        return super.onContextItemSelected(item);
    }

    int group = item.getGroupId();
    // From onCreateContextMenu()
    switch (group) {
        case 1 /* Ringtone */:
            if (canSetRingtone) {
                // Writing system sound settings needs a user grant on Android 6.0 and later.
                // Without it the request is parked in the pending fields and the settings screen
                // is opened; onActivityResult resumes it.
                if (canWriteSettings()) {
                    setAsSoundWithPermission(1, position);
                }
                else {
                    requestWriteSettings(1, position);
                } // if
            } // if canSetRingtone
            break;

        case 2 /* Notification */:
            if (canSetNotification) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(2, position);
                }
                else {
                    requestWriteSettings(2, position);
                }
            } // if canSetNotification
            break;

        case 3 /* Alarm */:
            if (canSetAlarm) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(3, position);
                }
                else {
                    requestWriteSettings(3, position);
                }

            } // if canSetAlarm
            break;

        // Shares a text description of the chosen item. A missing playlist or item shows an error
        // toast instead, and shareIntent stays null, so nothing is started.
        case 4 /* Share */:
            if (canShare) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        String nowPlayingText =getNowPlayingText(selectedItem);
                        // An empty description falls back to "listening to" plus the app name.
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                        } // if
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    } // if selectedItem != null
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } // if
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            } // if canShare
            break;

        // Queues a download that carries a PLAY PendingIntent for this track, passed to the cache
        // service as its autoplay intent. Live streams and items that are not downloadable are
        // skipped without any message.
        case 11 /* Auto Download */:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if ((audioItem != null) && (audioItem.isDownloadable())) {
                    if (!audioItem.type.isLiveStream()) {
                        // Each call takes a fresh request code. With flags 0, getService returns
                        // any existing PendingIntent whose intent matches while ignoring extras,
                        // which would hand back an earlier TRACK_INDEX.
                        int requestCode = RequestCodes.next();
                        // The local copy shadows the field; it is the same object.
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
                        } // if
                        intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252433_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        } // if
                        // The PLAY intent also carries a PendingIntent that starts a manager LOAD
                        // of the same JSON file.
                        Intent loadIntent = Radio252433_PlaylistManager.createLoadIntent(this, "Radio252433_playlist.json");
                        intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent =
                                PendingIntent.getService(this, requestCode, intent, 0);

                        if (autoplayIntent != null) {
                            // A bound cache service is called directly. Otherwise the same URI,
                            // autoplay flag and intent are sent as a DOWNLOAD start command.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            } // if cacheService != null
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        } // if
                    } // if not live stream
                } // if
            } // if
            break;

        // Same path as the auto-download case, but with autoplay off and no PendingIntent.
        case 12 /* Download */: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable())) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent =
                                        new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } // if cacheService != null
                        }
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; there is no intent fallback here.
        case 13 /* Cancel Download */: {
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            }
            break;

        case 14 /* Play */:
        case 15 /* Alternate Play */:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and Stop act only when the service holds a list that isSamePlaylist matches and
        // the chosen row is that list's current track; for any other row they do nothing.
        case 16 /* Pause */:
            if ((audioService != null) && (playlist != null)) {
                boolean playingOriginalPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (playingOriginalPlaylist && (playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } // if
            } // if service != null
            break;

        case 17 /* Stop */:
            if ((audioService != null) && (playlist != null)) {
                boolean playingOriginalPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (playingOriginalPlaylist && (playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } // if service != null
            break;

        // For the current track of the playing list, playback is stopped and the cache size is
        // zeroed. For any other row, only the size is zeroed, and only with a bound cache service.
        // The list is redrawn only if something changed.
        case 18: /* Remove */ {
            if ((audioService != null) && (playlist != null)) {
                boolean playingOriginalPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean changed = false;
                if (playingOriginalPlaylist && (playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        String audioItem = playlist.getUri(position);
                        audioCacheService.setSize(audioItem, 0);
                    } // if
                    changed = true;
                }
                else {
                    if (audioCacheService != null) {
                        String audioItem = playlist.getUri(position);
                        audioCacheService.setSize(audioItem, 0);
                        changed = true;
                    } // if audioCacheService != null
                } // if playingCurrentPlaylist && activeIndex == position
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } // if
                } // if
            } // if service != null
            }
            break;

        // Deletes the item's cached data, directly or through a DELETE intent when the cache
        // service is not bound.
        case 19: /* Delete */ {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent =
                                    new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } // if
                    }
                } // if
            }
            break;

        // Records the item and opens progress dialog 3, whose onPrepareDialog starts the actual
        // lookup.
        case 6: /* Track Info */ {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            }
            break;

        default:
            return super.onContextItemSelected(item);
    } // switch(group)

    return true;
} // onContextItemSelected

/**
 * Evaluates to "radio_event".
 */
private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
} // getEventName

/**
 * Each item uses the position as its id and an action number as its group, which
 * onContextItemSelected reads back. The local groupId (0) is passed as the sort order, so entries
 * keep the order they are added in.
 */
@Override
public final void onCreateItemContextMenu(ContextMenu menu,
        int position) {
    if (playlist == null) {
        return;
    } // if

    // Out-of-range positions build no menu at all.
    if (!playlist.isValidIndex(position)) {
        return;
    } // if

    int groupId = 0;
    AudioItem activeItem = playlist.getItem(position);

    if (activeItem != null) {
        menu.setHeaderTitle(activeItem.title);
        // Track info is offered only when the row has an item.
        menu.add(6/*groupId*/, position /*id*/, 0, R.string.audio_context_menu_track_info);
    }
    else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
    } // if

    // The ringtone entry also needs a phone radio, matching the check in setAsSound.
    if (canSetRingtone) {
        if (isPhoneCapable()) {
            menu.add(1 /*groupId*/, position /*id*/, groupId, R.string.audio_context_menu_ringtone);
        } // if
    } // if canSetRingtone

    if (canSetNotification) {
        menu.add(2 /*groupId*/, position /*id*/, groupId, R.string.audio_context_menu_notification_sound);
    } // if canSetNotification

    if (canSetAlarm) {
        menu.add(3 /*groupId*/, position /*id*/, groupId, R.string.audio_context_menu_alarm_sound);
    } // if canSetAlarm

    if (canShare) {
        menu.add(4/*groupId*/, position /*id*/, groupId, R.string.audio_context_menu_share);
    } // if canShare
} // onCreateContextMenu

/**
 * Request code 50 is the write-settings screen opened by requestWriteSettings. If the grant is now
 * present, the parked request continues to the storage-permission step. If not, it is dropped.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
        if (canWriteSettings()) {
            if ((pendingRequestType != -1) && (pendingItemIndex != -1)) {
                setAsSoundWithPermission(pendingRequestType, pendingItemIndex);
            } // if
        }
        else {
            pendingRequestType = -1;
            pendingItemIndex = -1;
        } // if
    } // if
    // The superclass is always called, including for request 50.
    super.onActivityResult(requestCode, resultCode, data);
} // onActivityResult

@Override
public void onBackPressed() {
    super.onBackPressed();
} // onBackPressed

/**
 * The share action is pinned to the toolbar only when sharing is allowed, and removed otherwise.
 * The refresh item is kept only for expandable playlists; when kept, a spinner asked for before
 * the menu existed starts now.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareAction) {
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            } // if
        } // if
    } else {
        menu.removeItem(R.id.share);
    } // if

    if (needRefreshAction) {
        refreshItem = menu.findItem(R.id.refresh);
        if (startProgressWhenReady) {
            startRefreshAnimation();
        } // if
    } else {
        refreshItem = null;
        menu.removeItem(R.id.refresh);
    } // if

    return super.onCreateOptionsMenu(inflater, menu, false);
} // onCreateOptionsMenu

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
} // onPrepareOptionsMenu

/**
 * The shuffle cases leave handled false, so the superclass also sees those ids after the mode is
 * changed. The repeat cases count as handled only when a playlist exists.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } // if
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } // if
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } // if
            break;

        // The list position is saved before expanding, so setupAdapter can scroll back to it when
        // the new list arrives.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // Builds the share text from the service's now-playing text and adds the stream URI for
        // remote items. Without a current service track, it uses the current item of the shown
        // list, and finally the app name. For example, a remote stream titled "News" gives
        // "listening to News" followed by a space and its URI.
        case R.id.share: {
                String nowPlayingText = "";
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as a title.
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                }
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
            }
            handled = true;
            break;

        // Stop is sent to the service whatever list it is playing.
        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } // if
            handled = true;
            break;

    } // switch(item.getItemId())

    return handled || super.onOptionsItemSelected(item);
} // onOptionsItemSelected

/**
 * Parks the request, then asks the user whether to open the system write-settings screen. OK
 * launches it with request code 50. Cancel, any other button or a dismissed dialog clears the
 * parked request.
 */
private void requestWriteSettings(final int requestType, final int position) {
    pendingRequestType = requestType;
    pendingItemIndex = position;

    showRationaleDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int button) {
            switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI makes the settings screen open on this app's own entry.
                    intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                    break;
            } // switch (button)
        } // onClick
    },
    new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingItemIndex = -1;
        } // onCancel
    });
} // requestWriteSettings

/**
 * Applies the mode to the service, the shown list and the REPEAT_MODE preference. commit writes
 * synchronously, so the value is stored before the toast appears.
 */
private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null) {
        audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
        playlist.repeatMode = mode;
    } // if
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        } // if
    } // if prefs != null
    if ((toastText != null) && (toastText.length() > 0)) {
        showToast(toastText);
    } // if
} // setRepeatMode

/**
 * The shuffle mode is set on the service's playlist object rather than through a service method,
 * and is stored as PLAYLIST_MODE. onOptionsItemSelected passes a null toast text, so only the
 * indicator button shows a toast.
 */
private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
    if (playlist != null) {
        playlist.shuffleMode = mode;
    } // if playlist != null
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
        servicePlaylist.shuffleMode = mode;
    } // if
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        } // if
    } // if
   if ((toastText != null) && (toastText.length() > 0)) {
        showToast(toastText);
    } // if
} // setShuffleMode

/**
 * Null or empty text shows nothing; otherwise the shared toast gets the new text.
 */
private void showToast(String toastText) {
    if ((toastText != null) && (toastText.length() > 0)) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        } // if
        if (toast != null) {
            toast.setText(toastText);
            toast.show();
        } // if
    } // if
} // showToast

/**
 * Titled items become "title (album, artist, year)" with only the parts present, and remote items
 * get their URI appended. For example, title "Song" with artist "Band" and year "1999" and no
 * album gives "Song (Band, 1999)". Untitled items use the URI alone. Every result is wrapped in
 * the listening_to format, even when the text is empty.
 */
private String getNowPlayingText(AudioItem item) {
    String nowPlayingText = "";

    if (item != null) {
        final String title = item.title;
        final String album = item.album;
        final String artist = item.artist;
        final String year = item.year;

        if ((title != null) && (title.length() > 0)) {
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            nowPlayingText = title;
            if (hasAlbum || hasArtist || hasYear) {
                nowPlayingText += " (";
                if (hasAlbum) {
                    nowPlayingText += album;
                    if (hasArtist) {
                        nowPlayingText += ", " + artist;
                    } // if hasArtist
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    } // if hasYear
                } else {
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        } // if hasYear
                    } else {
                        if (hasYear) {
                            nowPlayingText += year;
                        } // if hasYear
                    } // if
                } // if hasAlbum
                nowPlayingText += ")";
            } // if
            if (item.isRemote()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                } // if
                nowPlayingText += item.uri;
            } // if
        }
        else {
            String fileName = item.uri;
            if ((fileName != null) && (fileName.length() > 0)) {
                nowPlayingText = item.uri;
            } // if
        } // if
    } // if

    // The format is applied even to an empty string, so the caller never receives a bare "".
    return getString(R.string.listening_to, nowPlayingText);
} // getNowPlayingText

@Override
public void onResume() {
    super.onResume();
} // onResume

@Override
public Object onRetainCustomNonConfigurationInstance() {
    // Flags that the instance is being kept for a configuration change; onPause clears it.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
} // onRetainCustomNonConfigurationInstance

@Override
public void onPause() {
    super.onPause();
    // Saves the scroll position and the current track each time the activity leaves the
    // foreground.
    saveListPosition();
    retainingConfig = false;
} // onPause

/**
 * Refreshes an expandable playlist when the activity comes back. If the manager's stored status is
 * EXPANDED, it expands again. If it is SAVED, it reloads the file when it is at most one day
 * (86,400,000 ms) old. Static playlists are left alone.
 */
@Override
protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
        AdManager.refresh();
        PlaylistStatus status = Radio252433_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
        } // if
        if (status == PlaylistStatus.SAVED) {
            loadPlaylist(24 * 60 * 60 * 1000L);
        } // if
    } // if
} // onRestart

@Override
protected void onRestoreInstanceState(Bundle icicle) {
    super.onRestoreInstanceState(icicle);
} // onRestoreInstanceState

/**
 * The scroll offset is read from the dialog only while it is showing. Otherwise the key is
 * omitted, and onCreate falls back to 0.
 */
@Override
public void onSaveInstanceState(Bundle icicle) {
    super.onSaveInstanceState(icicle);

    // Present only while a lookup is running, which is how onCreate knows a restart is under way.
    if (gettingTrackInfoItem != null) {
        icicle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }

    icicle.putString("LastBad7Html", lastBadHtml);
    icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
        View sv = trackInfoView.findViewById(R.id.scrollview);
        if (sv != null) {
            trackInfoScrollY = sv.getScrollY();
            icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
        } // if
    } // if

    icicle.putString("TrackInfoTitle", trackInfoTitle);
    icicle.putString("TrackInfoAlbum", trackInfoAlbum);
    icicle.putString("TrackInfoArtist", trackInfoArtist);
    icicle.putString("TrackInfoYear", trackInfoYear);
    icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    icicle.putString("TrackInfoDescription", trackInfoDescription);

    icicle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    icicle.putBoolean("NeedRefreshAction", needRefreshAction);
    icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);

    icicle.putString("StatusText", statusText);
} // onSaveInstanceState

/**
 * With no menu item yet, the flag stays set and onCreateOptionsMenu starts the spinner later. Once
 * the item is expanded, the flag is cleared.
 */
private void startRefreshAnimation() {
    startProgressWhenReady = true;
    if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        startProgressWhenReady = false;
    } // if
} // startRefreshAnimation

/**
 * The flag is cleared even without an item, so a later menu build does not restart the spinner.
 */
private void stopRefreshAnimation() {
    if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    } // if
    startProgressWhenReady = false;
} // stopRefreshAnimation

/**
 * Asks the manager to read the JSON file if it is no older than maxAgeMilliSecs. The reply is
 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
 */
private void loadPlaylist(long maxAgeMilliSecs) {
    Intent intent =
            new Intent("com.mivorio.dev542436.app514676.Radio252433.PlaylistManager.action.LOAD",
                    null, this, Radio252433_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252433_playlist.json");
    intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
} // loadPlaylist

/**
 * Passes the shown playlist to the manager through its static holder, then starts SAVE with the
 * JSON file name; the completion broadcast PLAYLIST_SAVED is ignored.
 */
private void persistPlaylist() {
    Intent intent =
            new Intent("com.mivorio.dev542436.app514676.Radio252433.PlaylistManager.action.SAVE",
                    null, this, Radio252433_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252433_playlist.json");
    Radio252433_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
} // persistPlayList

/**
 * Reconciles the service with a newly loaded list. The callers have already assigned the list to
 * the playlist field, so the equals test compares the service's list with the new one. A service
 * with no list, or with that very object, simply receives it. A different object for the same list
 * keeps the service's current track: it is found again by item, then by URI. A service on an
 * unrelated list is left untouched.
 */
private void syncServicePlaylist(Playlist loadedPlaylist) {
    if (audioService == null) {
        return;
    } // if

    if (loadedPlaylist == null) {
        return;
    } // if

    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.equals(playlist)) {
            if (servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                int activeIndex = servicePlaylist.getCurrentIndex();
                // The service's own index is trusted only when it points at the item the service
                // is playing. Otherwise the playing item is located in the loaded list, first by
                // identity and then by URI, and -1 remains when it is absent.
                if ((activeIndex == -1) ||
                        !(AudioItem.areSame(servicePlaylist.getItem(activeIndex), audioService.getCurrentItem()))) {
                    AudioItem serviceActive = audioService.getCurrentItem();
                    if (serviceActive != null) {
                        activeIndex = loadedPlaylist.indexOf(serviceActive);
                        if (activeIndex == -1) {
                            activeIndex =
                                    loadedPlaylist.indexOfUri(serviceActive.uri);
                        } // if activeIndex
                    }
                    else {
                        activeIndex = -1;
                    } // if serviceActive != null
                } // if
                // An index of -1 or one beyond the loaded list leaves the loaded list's own
                // current index unchanged.
                if (loadedPlaylist.isValidIndex(activeIndex)) {
                    loadedPlaylist.setCurrentIndex(activeIndex);
                } // if activeIndex != -1
            }
            else {
                return;
            } // if servicePlaylist.matches(loadedPlaylist)...else
        } // if

        // The service's playback state is copied, so the saved playerState matches what is
        // actually playing.
        loadedPlaylist.playerState = audioService.getState();
    }

    // Reached also when the service had no list. The new list then becomes the service's list,
    // with the same player type 3 used everywhere else.
    audioService.setPlaylist(loadedPlaylist);
    audioService.playerType = 3;
} // syncServicePlaylist

/**
 * Binds the audio service and registers the service, ringtone and playlist-manager receivers on
 * the local broadcast manager, then redraws the controls. onStop undoes each step.
 */
@Override
public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Skips binding while connected or while a bind is already pending, which playTrack may also
    // start.
    if ((!boundService) && (!bindingService)) {
        bindingService = true;

        // The START action and player type are part of the bind intent, so the service sees them
        // when it is created.
        Intent startIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
        startIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
        bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
    } // if

    if (audioReceiver == null) {
        IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
        filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
        filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        audioReceiver = new AudioServiceReceiver();
        if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, filter);
        } // if
    } // if audioReceiver

    if (ringtoneReceiver == null) {
        IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        ringtoneReceiver = new SetRingtoneReceiver();
        if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        } // if ringtoneReceiver != null
    } // if ringtoneReceiver

    if (playlistReceiver == null) {
        IntentFilter filter =
                new IntentFilter("com.mivorio.dev542436.app514676.Radio252433.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.mivorio.dev542436.app514676.Radio252433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.mivorio.dev542436.app514676.Radio252433.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.mivorio.dev542436.app514676.Radio252433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.mivorio.dev542436.app514676.Radio252433.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        playlistReceiver = new PlaylistManagerReceiver();
        if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
        } // if playlistReceiver != null
    } // if playlistReceiver == null

    // Updates the controls at once when the service is still attached from before; otherwise
    // onServiceConnected does it.
    updateControls();
} // onStart

/**
 * Saves an expandable playlist unless the manager is already saving or expanding, then stops the
 * background work, unbinds, unregisters the receivers, stops the progress updates and collapses
 * the spinner.
 */
@Override
public void onStop() {
    super.onStop();

    if (playlistExpandable) {
        if (!Radio252433_PlaylistManager.isSavingOrExpanding(this)) {
            persistPlaylist();
        } // if
    } // if

    if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
    } // if
    if (blinkTimer != null) {
        blinkTimer.stop();
    } // if

    // Unbinding happens only after the connection completed; both flags are reset, so the next
    // onStart binds again.
    if (boundService) {
        unbindService(playerConnection);
        boundService = false;
        bindingService = false;
    } // if

    if (audioReceiver != null) {
        broadcastManager.unregisterReceiver(audioReceiver);
        audioReceiver = null;
    } // if audioReceiver

    if (ringtoneReceiver != null) {
        broadcastManager.unregisterReceiver(ringtoneReceiver);
        ringtoneReceiver = null;
    } // if ringtoneReceiver

    if (playlistReceiver != null) {
        broadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
    } // if playlistReceiver

    if (currentTimeView != null) {
        currentTimeView.removeCallbacks(progressUpdater);
    } // if
    // Cleared so the next updateControls and Stopped handling look these views up again.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
} // onStop

/**
 * Cancels a running info lookup so its callback does not post into a destroyed activity.
 */
@Override
public void onDestroy() {
    if (backgroundTask != null) {
        backgroundTask.cancel(true);
        backgroundTask = null;
    } // if
    gettingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
} // onDestroy

@Override
protected void onUserLeaveHint() {
} // onUserLeaveHint

/**
 * False for a null URL, so a null-URI live stream goes straight to empty stream info.
 */
private boolean differsFromLastBad(String fileUrl) {
    return ((fileUrl != null) && (!(fileUrl.equals(lastBadHtml))));
}

/**
 * A cached file counts as present only with a bound cache service, a non-empty name, and a file at
 * the path the service returns.
 */
private boolean cachedFileExists(String fileName) {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
            new File(audioCacheService.getCachePath(fileName)).exists();
} // cachedFileExists

/**
 * Managed dialogs: 2 shows the track info and 3 is the indeterminate progress shown during a
 * lookup. The framework calls this once per id and onPrepareDialog before each showing.
 */
@Override
protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch(id) {
        case 2: // track info
            // Inflated with no parent because the dialog supplies its own; the field keeps the
            // view for onPrepareDialog and onSaveInstanceState.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;


        // Cancelling the progress dialog stops the task and removes the dialog, so the next
        // showDialog(3) creates it afresh. With no task running, the cancel does nothing more.
        case 3: // getting track info
            dialog = new ProgressDialog(this);

            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (backgroundTask != null) {
                        backgroundTask.cancel(true);
                        backgroundTask = null;
                        gettingTrackInfoItem = null;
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


/**
 * For dialog 2, each section (artist, album, year, stream details, description) is shown only when
 * its field is non-empty, and the title falls back to track_has_no_title. For dialog 3, preparing
 * the dialog is what starts the lookup for gettingTrackInfoItem.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) { // track info
        if (showingTrackInfo && (trackInfoView != null)) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            } // if text

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                } // if
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                } // if
            } // if artist exists

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                } // if
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                } // if
            } // if album exists

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                } // if
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                } // if
            } // if year exists

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                } // if
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                } // if
            } // if shoutcast exists

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout; before layout, the scroll view
                    // has no height to scroll into.
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    } // if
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
                } // if
            } // if description exists
        } // if
    } else if (id == 3) {
        // The item is captured in a final local so the listeners keep it after the field is
        // cleared.
        final AudioItem item = gettingTrackInfoItem;
        if (item != null) {
            if (item.type.isLiveStream()) {
                // A live stream whose URL equals lastBadHtml skips the network lookup and shows
                // empty info at once. Other live streams go to StreamInfoTask2.
                if (differsFromLastBad(item.uri)) {
                    gettingTrackInfoItem = item;
                    StreamInfoTask2.DownloadListener2 listener =
                            new StreamInfoTask2.DownloadListener2() {
                                @Override
                                public void onStreamStats(StreamStats info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Only IO and parse failures mark the URL as bad. Other error
                                    // codes just dismiss the dialog and toast, so the next request
                                    // tries the network again.
                                    if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                        lastBadHtml = uri;
                                    }
                                    backgroundTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(3);
                                    Toast.makeText(Radio252433.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            };
                    StreamInfoTask2 loader = new StreamInfoTask2(listener);
                    backgroundTask = loader;
                    loader.execute(new String[] {item.uri});
                }
                else {
                    showTrackInfo(item, StreamStats.empty());
                } // if
            } // if live stream
            else {
                gettingTrackInfoItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        showTrackInfo(item, info);
                    }
                };
                // Assets are opened from the playlist's folder when it has one: folder "radio" and
                // URI "a.mp3" give "radio/a.mp3".
                boolean isAsset = item.isAsset();
                if (isAsset) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    backgroundTask = assetTask;
                    try {
                        String assetName = item.uri;
                        if ((playlist != null) && (playlist.folder != null) && (!("".equals(playlist.folder)))) {
                            assetName = playlist.folder + "/" + assetName;
                        } // if
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        backgroundTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                } // run
                            });
                        } // if handler
                    } // try
                } else {
                    // Non-asset, non-live items are read with StreamInfoTask from their URI.
                    StreamInfoTask task =
                            new StreamInfoTask(listener);
                    backgroundTask = task;
                    task.execute(new String[]{item.uri});
                } // if
            } // if
        } // if item != null
        else {
            // Need to dismiss the progress dialog
            if (handler != null) {
                // With no item to look up, the progress dialog is removed in a posted runnable,
                // after this prepare call returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    } // run
                });
            } // if
        } // if item != null...else
    } // if id
} // onPrepareDialog

/**
 * Called with null, with StreamStats.empty() or with a result. The UI work is posted through
 * handler so it runs on the main thread: remove the progress dialog, fill the track-info fields,
 * then show dialog 2.
 */
private void showTrackInfo(final AudioItem item, final TrackInfo tags) {
    final StreamStats info = tags instanceof StreamStats ? (StreamStats) tags : null;
    // Cleared at once, so a state save from now on does not record a finished lookup as still
    // running.
    backgroundTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);

                // Null info and the StreamStats.empty() instance, compared by reference, both mean
                // "title only". Otherwise the stream title follows two line separators, and the
                // stream block lists status, current/limit listeners, peak, max and bitrate, one
                // per line.
                if ((info != null) && (info != StreamStats.empty())) {
                    String lineSeparator = System.getProperty("line.separator");

                    trackInfoTitle = item.title;
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle += lineSeparator + lineSeparator + info.getSongTitle();
                    } // if
                    // Status nonzero reads as online, and zero as offline. Each following line
                    // fills one formatted resource string with the matching numbers.
                    trackInfoShoutcast =
                            getString((info.status != 0) ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } // if info
                // Artist, album and year come from a file's tags; a stream has none, so those
                // sections stay hidden for it.
                trackInfoArtist = tags != null ? tags.artist : "";
                trackInfoAlbum = tags != null ? tags.album : "";
                trackInfoYear = tags != null ? tags.year : "";
                // The description always comes from the playlist item, not from the lookup.
                trackInfoDescription = item.description;
                // A new result always opens at the top; only recreation restores a saved offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                differsFromLastBad(item.uri);
            } // run
        });
    } // if handler
} // showTrackInfo

/**
 * Needs external storage write permission before setAsSound. The sound type (1, 2 or 3) doubles as
 * the permission request code, so onRequestPermissionsResult can tell which sound to set. With
 * permission already held, it acts at once and clears the pending fields.
 */
private void setAsSoundWithPermission(final int requestType, final int position) {
    pendingRequestType = requestType;
    pendingItemIndex = position;

    if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
        // When the system advises a rationale, the user is asked first. OK starts the request
        // using pendingRequestType, and declining clears the parked request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showRationaleDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio252433.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            } // switch (button)
                        } // onClick
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
        } // if
    } // if
    else {
        // Maps 1, 2 and 3 to RingtoneManager's ringtone, notification and alarm types; any other
        // value sets nothing.
        switch (requestType) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        } // switch (type)
        pendingRequestType = -1;
        pendingItemIndex = -1;
    } // if (ContextCompat.checkSelfPermission...
} // setAsSoundWithPermission

/**
 * Checks storage, then the index, then that the item is not a live stream, and for ringtones that
 * the device has a phone radio. Each failure shows a toast naming the sound type. On success
 * SetRingtoneService gets the item, the playlist folder and the type, and SetRingtoneReceiver
 * hears its result.
 */
private void setAsSound(final int position, final int ringtoneType) {
    boolean storageState = isExternalStorageMounted();
    if (!storageState) {
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        return;
    } // if storageState

    if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        } // if
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            } // if

            // Only the ringtone type needs a phone radio; notification and alarm sounds still
            // proceed on such devices.
            if ((!isPhoneCapable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            } // if

            Intent intent =
                    new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } // if
    } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } // if
} // setAsSound

/**
 * Turns a RingtoneManager type into its display name. Any other type throws
 * IllegalArgumentException; setAsSound is only called with the three handled constants.
 */
private String getRingtoneTypeName(int ringtoneType) {
    int id = -1;
    switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    } // switch
    return getString(id);
} // getRingtoneTypeName

/**
 * Both buttons share one listener, which tells them apart by the button argument, and
 * cancelListener covers back-press dismissal.
 */
private void showRationaleDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
    Dialog dialog = builder.create();
    dialog.show();
} // showRationaleDialog

/**
 * Before Android 6.0 the system setting needs no per-app grant, so the check reports true.
 */
private boolean canWriteSettings() {
    return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) : true;
}

private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
} // isExternalStorageMounted

/**
 * The request code is the sound type chosen in setAsSoundWithPermission. An empty result array, as
 * for an interrupted request, counts as denied. The parked request is cleared in every case,
 * including codes passed to the superclass.
 */
@Override
public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
    switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            } // if
            break;

        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            } // if
            break;

        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            } // if
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
    } // switch (requestCode)

    pendingRequestType = -1;
    pendingItemIndex = -1;
} // onRequestPermissionsResult

/**
 * Selects the index on the shown list first, then fetches the item from the adapter; if the
 * adapter has no item there, nothing plays. The service receives this list and a PLAY command with
 * the index. When not bound, it also binds so the controls update on connection.
 */
private void playTrack(final int trackIndex) {
    if (playlist != null) {
        playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ?
            (AudioItem) adapter.getItem(trackIndex) : null;
    if (item == null) {
        return;
    } // if

    if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
        startService(serviceIntent);
        // Forces updateControls to fetch the title of the new track instead of keeping the old
        // one.
        trackTitleView = null;
        if (!boundService) {
            bindingService = true;
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        else {
            updateControls();
        }
    }
} // playTrack

@Override
public void onClick(View view) {
    if (view == null) {
        return;
    } // if

    switch (view.getId()) {
        // Play resumes at the list's current index, or index 0 when no playlist exists.
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX",
                                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE",
                                        3);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            } // if
            break;

        case R.id.pause:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } // if
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } // if
            break;

        // Next and previous go to the service when it is playing this list. Otherwise they only
        // move the selection in the shown list and redraw it.
        case R.id.next:
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } // if
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } // if
            } // if
            break;

        case R.id.prev:
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } // if
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } // if
            } // if
            break;

        // Toggles between SEQUENTIAL and SHUFFLE based on currentShuffleMode, showing a toast that
        // names the new state.
        case R.id.indicator_shuffle:
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
            } // if
            break;

        // Cycles repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or
        // mode counts as OFF.
        case R.id.indicator_repeat:
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            } // switch (repeatMode)
            break;
    } // switch (view.getId())
} // onClick

/**
 * Scrolls to the stored "listIndex", or to the top when none is saved.
 */
private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
        int position = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(position);
        } // if
    } // if prefs
} // restoreScrollPosition

/**
 * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
 * preferences. It also stores the list's player state and current track.
 */
private void saveListPosition() {
    if (layoutManager != null) {
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        } //if
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                } // if
                editor.commit();
            } // if
        } // if
    } // if layoutManager != null
} // saveListPosition

/**
 * True only when the service exists and holds a list that isSamePlaylist matches with the shown
 * one.
 */
private boolean isPlayingCurrentPlaylist() {
    boolean playingCurrentPlaylist = false;
    if (audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        playingCurrentPlaylist =
                ((playlist != null) && (playlist.isSamePlaylist(servicePlaylist)));
    } // if
    return playingCurrentPlaylist;
} // isPlayingCurrentPlaylist

/**
 * Pause is shown instead of play only when playback is running on this list; any other service
 * activity shows play.
 */
private void setPlayingButtons(boolean playing) {
    final boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();

    if (playButton == null) {
        playButton = (ImageButton) findViewById(R.id.play);
    } // if
    if (playButton != null) {
        if (playingCurrentPlaylist) {
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.VISIBLE);
        } // if
    } // if

    if (pauseButton == null) {
        pauseButton = (ImageButton) findViewById(R.id.pause);
    } // if
    if (pauseButton != null) {
        if (playingCurrentPlaylist) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    } // if
} // setPlayingButtons

/**
 * statusText is updated even when the view cannot be found, so the text survives into the saved
 * state.
 */
private void setTrackTitle(String text) {
    statusText = text;

    if (trackTitleView == null) {
        trackTitleView = (TextView) findViewById(R.id.track_title);
    } // if
    if (trackTitleView != null) {
        trackTitleView.setText(text);
    } // if trackTitleView != null
} // setTrackTitle

private void setTimeText(String text) {
    if (currentTimeView == null) {
        currentTimeView = (TextView) findViewById(R.id.time_current);
    } // if
    if (currentTimeView != null) {
        currentTimeView.setText(text);
    } // if currentTimeView != null
} // setTimeText

/**
 * Runs only when the service is playing this list. The title is written only when the cached view
 * was cleared, the time shows the position or "0:00" when the position is -1, and the buttons
 * follow isPlaying. While playing, progressUpdater is rescheduled one second (1000 ms) out.
 */
private void updateControls() {
    if (audioService != null) {
        final boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
        if (playingCurrentPlaylist) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                } // if
                int duration = audioService.getPosition();
                if (duration != -1) {
                    setTimeText(TimeFormatter.format(duration));
                } else {
                    setTimeText("0:00");
                } // if duration
                if ((audioService.isPlaying()) && (currentTimeView != null)) {
                    // Removing any queued updater first keeps a single once-per-second chain
                    // instead of stacking a new one on each call.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                } // if
            } // if hasCurrentTrack
            else {
                setTimeText("0:00");
            }
            setPlayingButtons(audioService.isPlaying());
        } // if playingCurrentPlaylist
    } // if audioService != null
} // updateControls

/**
 * Each tick writes the service position to the seek bar and time text, with "0:00" for -1. While
 * the service keeps playing, it posts itself again 1000 ms later on whichever view it updated.
 */
private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
        if (audioService != null) {
            if (seekBar != null) {
                int duration = audioService.getPosition();
                if (duration != -1) {
                    seekBar.setProgress(duration);
                    setTimeText(TimeFormatter.format(duration));
                } else {
                    seekBar.setProgress(duration);
                    setTimeText("0:00");
                } // if duration
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                } // if
            } else {
                int duration = audioService.getPosition();
                if (duration != -1) {
                    setTimeText(TimeFormatter.format(duration));
                }
                else {
                    setTimeText("0:00");
                } // if duration
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                } // if playing
            } // if seekBar
        } // if audioService != null
    } // run
}; // progressUpdater

/**
 * Each tick shows or hides the time text and flips blinkOn. It is started when the service is
 * paused on this list and stopped on preparing, playing, stopped and onStop.
 */
private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
        if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        } // if currentTimeView != null
    } // run
}); // blinkTimer

/**
 * When the service connects, the controls are redrawn, the time blinks if paused on this list, and
 * the lists are reconciled: an empty service gets this activity's list, and a matching service
 * list replaces the shown one. Then any pending autoplay runs.
 */
private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName component, IBinder binder) {
        audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();

        boundService = true;

        updateControls();

        if (audioService != null) {
            // The time blinks only when the service is paused on this activity's list.
            if (isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    } // if
                } // if
            } // if
        } // if

        if (playlist == null) {
            return;
        } // if

        if (audioService == null) {
            return;
        } // if

        // A null or empty service list is replaced by the shown list; a list that does not match
        // is left playing.
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
        } else {
            // Adopting the service's own instance means changes to current index and modes are
            // seen by both sides.
            if (playlist.isSamePlaylist(servicePlaylist)) {
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                } // if
            } // if
        } // if

        // An explicit autoplay index takes precedence over the pending play-first request; both
        // are consumed here.
        if (autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            pendingAutoPlay = false;
        }
        else if (pendingAutoPlay) {
            playTrack(0);
            pendingAutoPlay = false;
        }
    } // onServiceConnected

    @Override
    public void onServiceDisconnected(ComponentName component) {
        boundService = false;
    } // onServiceDisconnected

}; // playerConnection

/**
 * The cache service loads "audio_cache.dat" and then switches to this activity's
 * "Radio252433_cache.dat", in that order.
 */
private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName component, IBinder binder) {
        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        boundCacheService = true;
        audioCacheService.preload("audio_cache.dat");
        audioCacheService.switchTo("Radio252433_cache.dat");
    } // onServiceConnected

    @Override
    public void onServiceDisconnected(ComponentName component) {
        boundCacheService = false;
        cacheLoader = null;
    } // onServiceDisconnected
}; // cacheConnection

/**
 * Receives the set-ringtone success and error broadcasts and takes no action for either.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
        else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
        } // if
    } // onReceive

} // SetRingtoneReceiver

/**
 * Broadcasts are ignored unless the service is playing this activity's list. State changes update
 * the buttons, title, time and blinking, and then redraw the list. Position, now-playing and error
 * broadcasts update the time text or the title.
 */
public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (!isPlayingCurrentPlaylist()) {
            return;
        } // if

        if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
            String stateStr = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
            intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
            // The STATE extra is parsed by enum name, so it must hold a PlaybackState constant
            // name.
            AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(stateStr);
            switch(playbackState) {
                // Preparing shows the new title and the pause button and resets the time to "0:00"
                // with blinking stopped.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    setPlayingButtons(true);
                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        } // if
                    } // if timer
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    } // if
                    setTimeText("0:00");
                    break;

                case Playing: {
                    updateControls();

                    setPlayingButtons(true);
                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        } // if
                    } // if timer

                    break;
                }
                case Paused: {
                    setPlayingButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    } // if
                    break;
                }
                // Stopped resets the seek bar and time. It clears the title unless it already
                // reads no_track, so a stopped player keeps no old track name.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    } // if
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    } // if
                    setTimeText("0:00");
                    setPlayingButtons(false);
                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        } // if
                    } // if timer
                    if (statusText != null) {
                        if (!(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        } // if
                    } // if statusText != null
                    break;

                default:
                    break;
            } // switch (playState)

            // The list is redrawn after every state change so row indicators follow the player.
            final RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } // if

        }
        else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
                int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setTimeText(TimeFormatter.format(position));
            }
            else {
                int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
            }
        }
        else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // An empty title becomes no_track. When the service is stopped and something other
            // than no_track is shown, the incoming text is replaced by an empty one, so a stopped
            // player does not start showing a title.
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
            if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                nowPlayingText = getString(R.string.no_track);
            }
            else {
                if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if (statusText != null) {
                        if (!(statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    } // if statusText != null
                }
            } // if nowPlayingText.length() == 0
            setTrackTitle(nowPlayingText);
        } // if NOW_PLAYING_TEXT_CHANGED
        else {
            if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                } // if errorText
            }
        } // if STATE_CHANGED
    } // onReceive
} // AudioServiceReceiver

/**
 * Installs lists coming from the manager service. A loaded list is synced with the service, shown,
 * saved again and possibly handed to the service. A missing file triggers an expansion, an
 * expanded list is installed and ends the spinner, and an ERROR with status ERROR_EXPANDING also
 * ends the spinner.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if ("com.mivorio.dev542436.app514676.Radio252433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // handToService is worked out against the old playlist, before the field is
            // replaced below. It is true when the service has no playlist or is on a list matching
            // the one shown until now.
            boolean handToService =
                    ((audioService != null) &&
                            ((audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSamePlaylist(playlist))));
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            Playlist loadedPlaylist = Radio252433_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                // A loaded playlist keeps the current repeat mode (OFF without a list) and takes
                // the shuffle mode from currentShuffleMode, whatever the stored copy held.
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // The playlist field already holds the new list here, which syncServicePlaylist
                // relies on for its equality test.
                syncServicePlaylist(playlist);
                setupAdapter();
                // The loaded list is saved again straight away, with the modes it was just given.
                persistPlaylist();

                // handToService was computed against the old list, so a service that was on that
                // list now moves to its loaded copy.
                if (handToService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                } // if

                updateControls();

                if (audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            } // if
                        } // if
                    } // if
                } // if
            } // if
        }
        else if ("com.mivorio.dev542436.app514676.Radio252433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable stored file exists, so the list is rebuilt from the resource arrays
            // through the manager.
            expandPlaylist();
        }
        else if ("com.mivorio.dev542436.app514676.Radio252433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same installation as PLAYLIST_LOADED, except that the list is not saved again here
            // and the controls are not redrawn.
            boolean handToService =
                    ((audioService != null) &&
                            ((audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSamePlaylist(playlist))));
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            Playlist expandedPlaylist = Radio252433_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
                playlist = expandedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);
                setupAdapter();
                if (handToService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                } // if
            } // if
            // The spinner is stopped even when the manager returned no playlist.
            stopRefreshAnimation();
        }
        else if ("com.mivorio.dev542436.app514676.Radio252433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        }
        else if ("com.mivorio.dev542436.app514676.Radio252433.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status extra is parsed by enum name; only ERROR_EXPANDING has an effect, which
            // is to stop the spinner.
            String statusStr =
                    intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
                PlaylistStatus status =
                        PlaylistStatus.valueOf(statusStr);
                switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                } // switch (status)
            } // if statusStr != null
        } // if action
    } // onReceive

} // PlaylistManagerReceiver

public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    } // onReceive

} // AudioCacheServiceReceiver

/**
 * Walks the playlist off the main thread and brings cache records into line with the files on disk
 * and with what the service is playing. It returns whether any record changed, and onPostExecute
 * then redraws the list. The radio field must be set before execute.
 */
final class CacheSyncTask extends AsyncTask {
    Radio252433 radio;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;

        Playlist playlist = radio.playlist;
        if ((playlist != null) && (radio.audioCacheService != null)) {
            // The cache-enabled flag decides whether a cached file may count; the auto-download
            // flag decides whether queued items are fetched.
            final boolean writePermission = CacheSettings.isCacheEnabled();
            final boolean networkPermission = CacheSettings.isAutoDownloadEnabled();
            if (radio.audioService != null) {
                boolean playingCurrentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                // When the service is on another list, AudioItem.empty() stands in for the playing
                // item, so the isSameAs test below is assumed false for every row.
                AudioItem nowPlaying =
                        (playingCurrentPlaylist) ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int count = radio.playlist.size();
                // The loop checks isCancelled on every item, so onStop's cancel ends the walk
                // early.
                for (int i = 0; (i < count) && (!isCancelled()); i++) {
                    AudioItem audioItem = radio.playlist.getItem(i);
                    if (audioItem != null) {
                        String audioUri = audioItem.uri;
                        boolean isPlaying = audioItem.isSameAs(nowPlaying);
                        if (radio.audioCacheService.isCached(audioUri)) {
                            CacheItem cacheItem =
                                    radio.audioCacheService.getItem(audioUri);

                            // A flagged item loses its flag when caching is disabled or its file
                            // is missing. An unflagged DOWNLOADED item is flagged if its file
                            // exists, and reset to NONE otherwise.
                            if (cacheItem.cached) {
                                if ((!writePermission) ||
                                        (!(radio.cachedFileExists(cacheItem.fileName)))) {
                                    radio.audioCacheService.setFlag(audioUri, false);
                                    changed = true;
                                } // if externalFileExists
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((!writePermission) ||
                                            (!(radio.cachedFileExists(cacheItem.fileName)))) {
                                        radio.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        radio.audioCacheService.setFlag(audioUri, true);
                                    } // if !writePermission
                                    changed = true;
                                } // if state
                            } // if pinned

                            // The state was read before the updates above, so this decision uses
                            // the state as it was at the start of this item.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (networkPermission && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if ((audioItem.isDownloadable()) &&
                                        (!(audioItem.type.isLiveStream()))) {
                                    radio.audioCacheService.download(audioItem.uri);
                                } // if
                            } // if
                            else {
                                // A row marked PLAYING or STREAMING that is not the service's
                                // current track of this list is set to STOPPED.
                                if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!playingCurrentPlaylist) || (!isPlaying)) {
                                        radio.audioCacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            } // if state
                        } // if isCached

                        // The row of the track the service is playing is marked STREAMING or
                        // PLAYING, or PAUSED when paused; other service states leave it as it is.
                        if (playingCurrentPlaylist && (isPlaying)) {
                            if (radio.audioService.isPlaying()) {
                                radio.audioCacheService.setState(audioUri,
                                        (radio.audioService.isStreaming()) ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING);
                                changed = true;
                            } // if isPlaying
                            else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            } // if isPaused
                        } // if playingCurrentPlaylist && isPlaying
                    } // if audioItem != null
                } // for i
            } // if radio.audioService != null
            else {
                // Without a service only the file checks run; playback states are left as they
                // are.
                int count = radio.playlist.size();
                for (int i = 0; (i < count) && (!isCancelled()); i++) {
                    AudioItem audioItem = radio.playlist.getItem(i);
                    if (audioItem != null) {
                        String audioUri = audioItem.uri;
                        if (radio.audioCacheService.isCached(audioUri)) {
                            CacheItem cacheItem =
                                    radio.audioCacheService.getItem(audioUri);

                            if (cacheItem.cached) {
                                if ((!writePermission) ||
                                        (!(radio.cachedFileExists(cacheItem.fileName)))) {
                                    radio.audioCacheService.setFlag(audioUri, false);
                                    changed = true;
                                } // if externalFileExists
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((!writePermission) ||
                                            (!(radio.cachedFileExists(cacheItem.fileName)))) {
                                        radio.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    } else {
                                        radio.audioCacheService.setFlag(audioUri, true);
                                    } // if !writePermission
                                    changed = true;
                                } // if state
                            } // if pinned
                        } // if isCached
                    } // audioItem
                } // for i
            } // if radio.audioService != null
        }
        else if (radio.playlist != null) {
            AudioCacheService cacheService = radio.audioCacheService;
        } // if
        return changed;
    } // doInBackground

    @Override
    protected final void onPostExecute(Object arg) {
        // doInBackground always returns a Boolean, so this unboxing cannot meet another type.
        final boolean changed = (Boolean) arg;

        // A cancelled task does not redraw the list.
        if (isCancelled()) {
            return;
        } // if

        if (changed) {
            if (radio.recyclerView != null) {
                RecyclerView.Adapter adapter =
                            radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } // if
            } // if
        } // if
    } // onPostExecute

    @Override
    protected final void onCancelled() {
    } // onCancelled

} // CacheSyncTask

/**
 * Creates the adapter on the first call and only swaps its playlist afterwards, then restores the
 * saved scroll position. If service and list are both present, it consumes the autoplay index or
 * the play-first request.
 */
private void setupAdapter() {
    if (recyclerView == null) {
        return;
    } // if

    if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(
                new PlaylistAdapter(
                        this, this, this,
                        playlist,
                        R.layout.audio_list_row_radio252433));
    }
    else {
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setPlaylist(playlist);
        } // if adapter != null
    } // if
    restoreScrollPosition();

    if ((playlist != null) && (audioService != null)) {
        if (autoPlayTrack >= 0) {
            // Autoplay starts only when the service is stopped, or paused on a different list, so
            // an ongoing session on this list is not interrupted.
            boolean startPlayback =
                    ((audioService.isStopped()) ||
                            ((audioService.isPaused()) && (!(playlist.isSamePlaylist(audioService.getPlaylist())))));
            if (startPlayback) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            pendingAutoPlay = false;
        }
        else if (pendingAutoPlay) {
            boolean startPlayback =
                    ((audioService.isStopped()) ||
                            ((audioService.isPaused()) && (!(playlist.isSamePlaylist(audioService.getPlaylist())))));
            if (startPlayback) {
                playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }
} // setupAdapter

/**
 * Named file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's own preferences
 * where the list position and current track are kept.
 */
private SharedPreferences getAudioPreferences() {
    return this.getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
} // getAudioPreferences

/**
 * Takes the shuffle mode from the shown list, otherwise from the service, otherwise SEQUENTIAL.
 */
private Playlist.ShuffleMode currentShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
        shuffleMode = (playlist != null) ?
                playlist.shuffleMode :
                (audioService != null) ?
                        audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
} // currentShuffleMode

} // class Radio
