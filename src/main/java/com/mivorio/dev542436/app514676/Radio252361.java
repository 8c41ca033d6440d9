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
 * Serves as the click listener for the control buttons and as both PlaylistAdapter callbacks, so
 * the adapter reports row taps through onItemClick and row long-press menus through
 * onCreateItemContextMenu, passing the row position each time.
 */
public class Radio252361 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about this activity with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean defaultEnabled = true;

    /**
     * These three values are also the "permission type" kept in pendingPermissionType and the
     * request code given to requestPermissions. 1 means ringtone, 2 notification sound and 3
     * alarm sound. That mapping is repeated in onContextItemSelected,
     * setAsSoundWithPermission and onRequestPermissionsResult, so all of them must change
     * together.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills a
     * dialog by switching on these values. They are a separate id space from the permission
     * request codes, so sharing the value 2 with REQUEST_SET_NOTIFICATION_SOUND causes no clash.
     */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * The progress dialog shown while track details load; preparing it is what starts the lookup
     * task, and showTrackInfo removes it once results arrive.
     */
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * -1 marks "not read yet"; onCreate fills it from AppInfo only in that case, and the share
     * paths pass it to AppInfo.getAppName when building fallback text.
     */
    int accentColor = -1;

    /**
     * Set only by onToolbarSwatchReady when it gets a real swatch, and painted onto the music
     * controls background at that point.
     */
    private int swatchColor;

    /**
     * Together with pendingTrackIndex, remembers which "set as sound" request is in flight while a
     * permission dialog, the system write-settings screen or the runtime permission prompt is
     * open. -1 in both means nothing is pending, and every result, denial and cancel path puts
     * them back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overwritten from PodcastPreferences in each onStart, so the initial STREAM value only holds
     * until the activity first starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the visible text
     * instead of queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Tint for the control icons and texts; applyThemeColor replaces it with the toolbar theme's
     * text color or with an explicit color, and keeps this initial value when neither is
     * available.
     */
    private int themeColor = -536870913;
    /**
     * Derived from themeColor in applyThemeColor through the toolbar theme's accent lookup,
     * falling back to themeColor itself when no toolbar theme resolves.
     */
    private int themeAccentColor = -536870913;

    /**
     * The activity's working playlist. It can be built locally in onCreate, replaced by the
     * manager's result in PlaylistManagerReceiver, or swapped for the service's own instance in
     * onServiceConnected when both describe the same list, so code should not hold on to an old
     * reference.
     */
    private Playlist playlist;
    /**
     * Only kept when needRefresh is true; onCreateOptionsMenu removes the refresh item otherwise
     * and this stays null, which makes the refresh animation calls no-ops.
     */
    private MenuItem refreshMenuItem;
    /**
     * True for expandable playlists, whose contents come from the playlist manager and can be
     * refreshed from the menu.
     */
    private boolean needRefresh;

    /**
     * Filled in by audioConnection once the bind completes; until then every playback path that
     * needs the service checks it for null and does nothing.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect; bindPending is
     * set as soon as bindService is called, so onStart does not issue a second bind while the
     * first is still connecting.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Each receiver reference is non-null exactly while it is registered with localBroadcast;
     * onStart creates and registers missing ones and onStop unregisters and clears them.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate before onStart runs, because onStart and onStop use it to register and
     * unregister the three receivers.
     */
    private LocalBroadcastManager localBroadcast;
    private TrackInfoLoader metadataLoader;

    /**
     * Cancelled and cleared in onStop so a running cache check does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set by cacheConnection when bound. Cache actions in onContextItemSelected call it directly
     * when present and otherwise send an equivalent intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. With the defaults here only the track info and share entries
     * appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the action bar.
     */
    private boolean shareMenuVisible = true;

    /**
     * The last live-stream URI whose stats lookup failed. A later info request for that same URI
     * skips the network task and shows the item with empty stats; any other URI starts a fresh
     * lookup. Saved and restored with the instance state.
     */
    volatile String lastBadUrl;
    /**
     * True while the track info dialog is on screen; cleared by its OK button or cancel, and saved
     * so the dialog contents can be refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being looked up. Non-null only while a lookup is pending: the
     * context menu sets it, and showTrackInfo, the progress-dialog cancel and onDestroy clear it.
     */
    AudioItem trackInfoItem;
    /**
     * Text shown in the info dialog's sections; showTrackInfo fills them and onPrepareDialog reads
     * them, hiding any section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and applied again
     * after the description is laid out.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * stop it.
     */
    TrackInfoTask infoTask;

    /**
     * Whether the playlist comes from the playlist manager rather than being built in place from
     * resource arrays; it decides loading in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * A request to start playing track 0 once both the playlist and the service are available;
     * setupPlaylistList and onServiceConnected check and clear it.
     */
    private boolean startPlaybackPending;
    /**
     * Last text given to setTrackTitle, kept so it can be saved and shown again after recreation
     * and compared against the no-track text.
     */
    private String statusText;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Phase of the paused-state blink: the value the time view will get on the next tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; the lookup error paths and showTrackInfo use it to update dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Records a refresh-animation request made before the options menu existed, so
     * onCreateOptionsMenu can start it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    /**
     * Kept as a field so saveListState can read the first fully visible row and
     * restoreListPosition can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, by whichever of setupPlaylistList or onServiceConnected sees both playlist and service
     * first, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Toggles the time display to make it blink while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkVisible starts false, so the first tick hides the time text (INVISIBLE keeps
            // its layout space so nothing shifts) and the next tick shows it again, giving one
            // on-off cycle every two ticks.
            if (Radio252361.this.timeCurrentView != null) {
                Radio252361.this.timeCurrentView.setVisibility(Radio252361.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio252361.this.blinkVisible = !Radio252361.this.blinkVisible;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252361_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getAnalyticsEventName() {
        // Lower-cases the activity type, giving the event name "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the candidate parent activity class names from the activity_000_classes string
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with this activity and the key "material".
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // Uses audio_main, which onCreate expects to contain the music_controls stub, the recycler
        // list and the contentAdLayout container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up views, restores saved dialog and refresh state, then gets a playlist either
     * synchronously from resources or asynchronously from the playlist manager. Service binding
     * and receivers are left to onStart, so nothing here depends on the service being available.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be obtained here, before onStart registers receivers through it.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252361_activity_title);

        // Swaps the placeholder stub for the radio controls layout; inflation must happen before
        // the play, pause and stop buttons are looked up below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with whatever id its own layout gives it instead of
            // overwriting it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and routed to onClick; each is null-checked because the
        // controls layout is not required to contain every one of them.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, so the RecyclerView can skip relayout of its
        // bounds when items change.
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // restored becomes true when the info dialog was showing or a lookup was pending; it later
        // forces a max age of 0 when the playlist is loaded.
        boolean restored = false;
        if (savedInstanceState != null) {
            restored = savedInstanceState.getBoolean("ShowingTrackInfo");

            this.showingTrackInfo = restored;
            // The key must match the one written in onSaveInstanceState, or the failed-URI memory
            // is lost across recreation.
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A saved parcelable means a lookup was still running when the activity was torn down,
            // which also counts as restored state.
            if ((this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                restored = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the last title text back into the title view straight away, before any service
            // broadcast arrives.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Extras are read only on a fresh start, so recreating the activity after rotation does
        // not replay the same AutoPlayTrack request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // When the manager is idle the playlist is either requested from it (expandable lists) or
        // built here; when it is busy, the activity just waits for its broadcast.
        if (!Radio252361_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252361_track_types, R.array.Radio252361_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A fresh start allows a saved playlist up to one day old (1000 * 60 * 60 * 24 =
                // 86,400,000 ms); a restore with track-info state passes 0 instead.
                long maxAgeMillis = (!showingTrackInfo && !restored) ? (1000 * 60 * 60 * 24) : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Builds a fixed playlist from four parallel resource arrays of files, titles,
                // descriptions and types, with repeat off and the current shuffle mode.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio252361/radio_playlist_22";
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this,
                        R.array.Radio252361_track_files,
                        R.array.Radio252361_track_titles,
                        R.array.Radio252361_track_descriptions,
                        R.array.Radio252361_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                // The playlist exists now, so the adapter can be attached immediately instead of
                // waiting for a manager broadcast.
                this.setupPlaylistList();
            }
        } else {
            // While the manager is busy, the expandable flags are recomputed only on a fresh
            // start; after recreation the values restored from the bundle are kept.
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio252361_track_types, R.array.Radio252361_track_files);
            }

            if (Radio252361_PlaylistManager.isExpanding(this)) {
                // If the options menu is not built yet, this only sets startProgressWhenReady and
                // the animation starts in onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust media volume while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAd = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAd);

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the tint from the toolbar theme rather than from an
        // explicit color.
        this.applyThemeColor(-1);
    }

    /**
     * A swatch of -1 leaves the controls background alone; color is passed through, and -1 there
     * again means "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        this.applyThemeColor(color);
    }

    /**
     * Resolves the control tint, then applies it to the play, pause and stop icons and the title
     * and time texts. Example: with color -1 and a toolbar theme set, themeColor becomes that
     * theme's text color; with an explicit color it is used as is, and with -1 and no theme the
     * previous themeColor stays.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // Starts from themeColor so the accent has a value even when no toolbar theme resolves
        // below.
        themeAccentColor = themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps each icon's shape and transparency but replaces its color with the
            // tint.
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }

        TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }

        ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The request code is the permission type that setAsSoundWithPermission passed in, so each
     * case maps back to one RingtoneManager type. Only the first result is checked because a
     * single permission is requested, and a denial simply falls through to clearing the pending
     * fields.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every path, including codes handed to super, so a stale request cannot be
        // replayed later.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
            {
                // The result code is not consulted; the setting itself is rechecked. When granted,
                // the pending request continues into the storage-permission step, otherwise it is
                // dropped.
                if (this.canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        this.setAsSoundWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play, pause and stop go to the service as intents. Previous and next use the service only
     * when it is playing this playlist; otherwise they just move the local cursor and redraw the
     * rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // The service is given this playlist before the play intent, so TRACK_INDEX
                    // refers to a row of the list the user sees; with no playlist it falls back to
                    // index 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null, Radio252361.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(i);

                    String action = getAnalyticsEventName();
                    String label = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, Radio252361.this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Radio252361.this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.prev) {
                // isPlaylistActive is true only when the service holds this same playlist, so here
                // audioService is known to be non-null.
                if (this.isPlaylistActive()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, Radio252361.this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlaylistActive()) {
                    Intent i = new Intent(audioService.getNextAction(), null, Radio252361.this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as "shuffle on", so a click turns it off.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A null repeat mode or missing playlist counts as OFF; each click moves OFF to
                // ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
    }

    /**
     * The menu item id carries the row position and the group id carries the action, matching how
     * onCreateItemContextMenu adds entries. Groups 11 to 19 are handled in the nested switch; an
     * unknown group is passed to super, and a handled one returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Track info
                case 6:
                {
                    // Storing the item and showing the progress dialog is enough: onPrepareDialog
                    // starts the lookup for trackInfoItem.
                    if (this.playlist != null) {
                        AudioItem metaDatum = this.playlist.getItem(position);
                        if (metaDatum != null) {
                            this.trackInfoItem = metaDatum;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                }

                // Set as ringtone
                case 1:
                {
                    // The allowed flag is checked again here because the menu could offer the
                    // entry only when it was set. Without write-settings permission a dialog
                    // explains and sends the user to system settings; onActivityResult then
                    // resumes the request.
                    if (ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(REQUEST_SET_RINGTONE, position);
                        } else {
                            this.requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                }

                // Set as notification sound
                case 2:
                {
                    if (notificationSoundAllowed) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        } else {
                            this.requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }

                // Set as alarm sound
                case 3:
                {
                    if (alarmSoundAllowed) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(REQUEST_SET_ALARM_SOUND, position);
                        } else {
                            this.requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                }

                // Share
                case 4:
                {
                    if (shareAllowed) {
                        int errId = 0;
                        Intent i = null;

                        if (this.playlist != null) {
                            AudioItem metaDatum = this.playlist.getItem(position);
                            if (metaDatum != null) {
                                // If building the text yields nothing, the share falls back to a
                                // "listening to" line naming the app.
                                String text = this.buildListeningText(metaDatum);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errId = R.string.error_no_playlist;
                        }

                        // Exactly one of an intent or an error id is set on each path, so the user
                        // sees either the share chooser or a toast.
                        if (i != null) {
                            startActivity(i);
                        } else if (errId != 0) {
                            Toast.makeText(this, errId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                default:
                {
                    // The second switch covers group ids that onCreateItemContextMenu does not
                    // add; any id outside 11 to 19 still reaches super.
                    switch (groupId) {
                        // Play from saved copy
                        case 11:
                        {
                            if (this.playlist != null) {
                                AudioItem metaDatum = this.playlist.getItem(position);
                                // Saved copies exist only for downloadable, non-live items, so
                                // other rows do nothing here.
                                if (metaDatum != null && metaDatum.isDownloadable() && !metaDatum.type.isLiveStream()) {
                                    // Each PendingIntent gets its own request code from
                                    // RequestCodes.next, so the play and load intents do not
                                    // overwrite one another.
                                    int reqCode = RequestCodes.next();

                                    Playlist playlist = this.playlist;
                                    String trackTitle = metaDatum.title;

                                    // The play intent is wrapped and handed to the cache service,
                                    // which can fire it once the download is ready; it carries the
                                    // playlist id and manager prefix so the service can locate the
                                    // list.
                                    Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                                    if (playlist != null) {
                                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio252361_PlaylistManager.getPrefix());

                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", trackTitle);
                                    }

                                    // Lets the receiver of the play intent reload this activity's
                                    // playlist file through the manager if it needs to.
                                    Intent loadIntent = Radio252361_PlaylistManager.createLoadIntent(this, "Radio252361_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent playPendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);

                                    if (playPendingIntent != null) {
                                        // A bound cache service is called directly; otherwise the
                                        // same download with autoplay is requested through an
                                        // AudioCacheService intent.
                                        if (cacheService != null) {
                                            cacheService.startDownload(metaDatum.uri, false, true, playPendingIntent);
                                        } else {
                                            Intent i = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            i.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", metaDatum.uri);
                                            i.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                            i.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            startService(i);
                                        }

                                        String action = getAnalyticsEventName();
                                        String label = getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        }

                        // Save locally
                        case 12:
                        {
                            if (this.playlist != null) {
                                AudioItem metaDatum = this.playlist.getItem(position);
                                if (metaDatum != null && metaDatum.isDownloadable() && !metaDatum.type.isLiveStream()) {
                                    // Saving without autoplay: the intent path sets AUTOPLAY to
                                    // false, the bound path calls download with the URI alone.
                                    if (cacheService == null) {
                                        Intent i = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", metaDatum.uri);
                                        i.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                        startService(i);
                                    } else {
                                        cacheService.download(metaDatum.uri);
                                    }
                                }
                            }
                            break;
                        }

                        // Cancel saving
                        case 13:
                        {
                            // Cancelling only works through a bound cache service; without one the
                            // entry does nothing.
                            if (this.playlist != null && cacheService != null) {
                                AudioItem metaDatum = this.playlist.getItem(position);
                                if (metaDatum != null) {
                                    cacheService.cancelDownload(metaDatum.uri);
                                }
                            }
                            break;
                        }

                        // Play
                        case 14:
                        // Both play groups start the chosen row through playTrack.
                        case 15:
                        {
                            this.playTrack(position);
                            String action = getAnalyticsEventName();
                            String label = getActivityTitleForAnalytics();
                            break;
                        }

                        // Pause
                        case 16:
                        {
                            // Pause and stop apply only when the service is on this playlist and
                            // the chosen row is its current track.
                            if (this.audioService != null && this.playlist != null &&
                                    this.isPlaylistActive() && this.playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent i = new Intent(audioService.getPauseAction(), null, Radio252361.this, audioService.getClass());
                                startService(i);
                            }
                            break;
                        }

                        // Stop
                        case 17:
                        {
                            if (this.audioService != null && this.playlist != null &&
                                    this.isPlaylistActive() && this.playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent i = new Intent(audioService.getStopAction(), null, Radio252361.this, audioService.getClass());
                                startService(i);
                            }
                            break;
                        }

                        // Finish track
                        case 18:
                        {
                            // When the row is the service's current track, playback is stopped
                            // first; in either case a bound cache service gets setSize(uri, 0) for
                            // the row, and the rows are redrawn.
                            if (this.audioService != null && this.playlist != null) {
                                boolean requestCacheDownload = (this.isPlaylistActive() && this.playlist.isCurrentIndex(position));
                                if (requestCacheDownload) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.stopPlayback();
                                }

                                if (requestCacheDownload || (cacheService != null)) {
                                    if (requestCacheDownload) {
                                        if (cacheService != null) {
                                            cacheService.setSize(playlist.getUri(position), 0);
                                        }
                                    } else {
                                        cacheService.setSize(playlist.getUri(position), 0);
                                    }

                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        }

                        // Delete saved copy
                        case 19:
                        {
                            // Deleting uses the bound cache service if present, otherwise a DELETE
                            // intent carrying the row's URI.
                            if (this.playlist != null) {
                                AudioItem metaDatum = this.playlist.getItem(position);
                                if (metaDatum != null) {
                                    if (cacheService == null) {
                                        Intent i = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", metaDatum.uri);
                                        startService(i);
                                    } else {
                                        cacheService.delete(metaDatum.uri);
                                    }
                                }
                            }
                            break;
                        }

                        default:
                            return super.onContextItemSelected(item);
                    }
                    break;
                }
            }

            // Reached for every handled group; an item id of NO_POSITION (-1) skips all of this
            // and goes to super.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than maxAgeMSecs; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMSecs) {
        Intent i = new Intent("com.mivorio.dev542436.app514676.Radio252361.PlaylistManager.action.LOAD", null,
                Radio252361.this, Radio252361_PlaylistManager.class);
        i.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252361_playlist.json");
        i.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMSecs);
        startService(i);
    }

    /**
     * True for any non-null URI other than the last failed one. Example: with lastBadUrl null
     * every non-null URI is new; after "x" fails, only "x" returns false.
     */
    private boolean isNewBadUrl(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastBadUrl);
    }

    /**
     * Maps the three RingtoneManager types to their display labels for error toasts; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings is granted at install time, so no runtime
        // check is needed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Second permission step for "set as sound". The pending fields are stored first because the
     * answer arrives asynchronously. Without storage permission the user sees a rationale dialog
     * or the system prompt, with the permission type as request code; with it the sound is set at
     * once and the pending state cleared.
     */
    private void setAsSoundWithPermission(int permissionType, final int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;

        final int checkResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio252361.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter; both hold the same
                                // value because it was stored at the start of the method.
                                ActivityCompat.requestPermissions(Radio252361.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Radio252361.this.pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code is the permission type, which onRequestPermissionsResult maps
                // back to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Storage permission already granted, so set the sound directly.
            switch (permissionType) {
                case REQUEST_SET_RINGTONE:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * First permission step: explains the need, then opens the system write-settings screen for
     * this app with request code 50; onActivityResult picks the request up from the pending
     * fields.
     */
    private void requestWriteSettingsPermission(int permissionType, final int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;

        this.showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app so the settings screen opens on its
                        // own toggle.
                        i.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(i, 50);
                        break;

                    default:
                        Radio252361.this.pendingPermissionType = -1;
                        Radio252361.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button id;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones only, that the device has telephony. If every
     * check passes, SetRingtoneService does the work; each failure shows a toast naming the
     * problem.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem metaDatum = null;
                if (playlist.isValidIndex(trackIndex)) {
                    metaDatum = playlist.getItem(trackIndex);
                }

                if (metaDatum != null) {
                    if (!metaDatum.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on devices without a phone
                        // radio; only the ringtone type needs one.
                        if (isPhoneCapable() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", metaDatum);
                            i.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(i);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Attaches or re-points the list adapter and restores the scroll position, then, if the
     * service is bound, carries out a waiting auto-play. autoPlayTrack takes precedence over
     * startPlaybackPending.
     */
    private void setupPlaylistList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252361));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Restore list position of recycler view.
            this.restoreListPosition();

            boolean playlistLoaded = (playlist != null && audioService != null);
            if (playlistLoaded) {
                if (autoPlayTrack >= 0) {
                    boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                    // !playlistIsCurrent). Example: paused on this playlist does not restart;
                    // paused on another playlist or fully stopped does.
                    if (audioService.isStopped() || audioService.isPaused() && !playlistIsCurrent) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not playback started, so the auto-play request is acted
                    // on once.
                    this.autoPlayTrack = -1;
                } else if (startPlaybackPending) {
                    boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playlistIsCurrent) {
                        playTrack(0);
                    }
                } else {
                    // Nothing is pending, so there is no flag to reset.
                    return;
                }

                this.startPlaybackPending = false;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, then stores its name
     * under PLAYLIST_MODE. commit writes synchronously, so the value is on disk when the toast
     * appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode and the stored
     * key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Ignores null or empty messages; otherwise updates and shows the single shared toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Only create one toast instance.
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
     * Stores the first fully visible row (0 when none is fully visible) and the playlist's player
     * state and current index in this activity's private preferences; restoreListPosition reads
     * listIndex back.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only acts when the service is on this playlist. The title is fetched only when titleView is
     * null, which playTrack and onStop arrange, and a playing track schedules progressUpdater one
     * second out.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (this.titleView == null) {
                    this.setTrackTitle(audioService.getNowPlayingText());
                }

                int trackPosition = audioService.getPosition();
                // A position of -1 means the service has none, shown as "0:00".
                this.setTimeText(((trackPosition != -1) ? TimeFormatter.format(trackPosition) : "0:00"));
                if (audioService.isPlaying() && this.timeCurrentView != null) {
                    // The old callback is removed first so repeated calls do not stack several
                    // one-second updaters.
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * "Playing" counts only when the service is playing this playlist, so music from another list
     * leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlaylistActive();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * If the menu item does not exist yet, the request is stored in startProgressWhenReady for
     * onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        // The existing javadoc covers the deferral. Example: called from onCreate before the menu
        // exists, it only sets startProgressWhenReady.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a later onCreateOptionsMenu does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Shows the share item as an action button or removes it, and keeps the refresh item only for
     * refreshable playlists. A refresh requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        // Save reference to refresh menuItem and remove item if not needed.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Items whose case leaves handled false, which includes both shuffle entries and repeat
     * entries without a playlist, are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String text = "";
                // With a current service track, the text is "listening to" plus the now-playing
                // title unless that title is the no-track text, then the URI for remote items.
                // Example: title "Song" with a remote URI gives the formatted line followed by a
                // space and the URI.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += nowPlaying.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, this.accentColor));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is expanded again, so
                // restoreListPosition can return to it when the new rows are attached.
                this.saveListState();
                this.expandPlaylist();

                String action = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio252361.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" using only the parts that are present, appends the URI
     * for remote items, and uses the bare URI when there is no title. Example: title "A", artist
     * "B", year "1999", remote URI "u" gives "A (B, 1999) u" inside the listening_to string.
     */
    private String buildListeningText(AudioItem metaDatum) {
        String artistInfo = "";
        String suffix = "";
        if (metaDatum != null) {
            String trackTitle = metaDatum.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasArtist = metaDatum.artist != null && metaDatum.artist.length() > 0;
                boolean hasAlbum = metaDatum.album != null && metaDatum.album.length() > 0;
                boolean hasYear = metaDatum.year != null && metaDatum.year.length() > 0;

                String description = trackTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += metaDatum.artist;
                        if (hasAlbum) {
                            description += ", " + metaDatum.album;
                        }
                        if (hasYear) {
                            description += ", " + metaDatum.year;
                        }
                    } else if (hasAlbum) {
                        description += metaDatum.album;
                        if (hasYear) {
                            description += ", " + metaDatum.year;
                        }
                    } else if (hasYear) {
                        description += metaDatum.year;
                    }
                    description += ")";
                }

                if (metaDatum.isRemote()) {
                    artistInfo = description + ((description.length() > 0) ? " " : "") + metaDatum.uri;
                } else {
                    artistInfo = description;
                }
            } else {
                String description = metaDatum.uri;
                if (description != null && description.length() > 0) {
                    artistInfo = metaDatum.uri;
                }
            }
        }

        // suffix stays empty when nothing could be described, so the string resource is formatted
        // with an empty argument.
        if (artistInfo.length() > 0) {
            suffix += artistInfo;
        }

        return getString(R.string.listening_to, suffix);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a tap on a row being removed, are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);

        String action = getAnalyticsEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as group id and the row position as item id, which
     * onContextItemSelected decodes. The ringtone entry also needs telephony, and a row without an
     * item gets a generic header and no info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem metaDatum = playlist.getItem(position);
            if (metaDatum != null) {
                menu.setHeaderTitle(metaDatum.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A named preferences file, separate from getPreferences, that holds the shuffle and repeat
     * modes.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the mode from the local playlist first, then from the service, and uses SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private boolean isPlaylistActive() {
        // True only when the bound service holds a playlist that isSamePlaylist reports as this
        // one; most controls use this to decide whether the service is "ours".
        return (this.audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(
                Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable, so only a device reporting
        // PHONE_TYPE_NONE loses the ringtone option.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent starts,
     * because the service reads it from there.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev542436.app514676.Radio252361.PlaylistManager.action.SAVE", null,
                Radio252361.this, Radio252361_PlaylistManager.class);
        i.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252361_playlist.json");
        Radio252361_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(i);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (!activePlaylist.equals(this.playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = activePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // Example: the service plays item X at index 4 in its old list; if X
                            // sits at index 6 in newPlaylist, index 6 becomes current, and if X is
                            // not found, its URI is searched.
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog; the progress dialog's
     * cancel stops the lookup and removes the dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG:
            {
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (Radio252361.this.infoTask != null) {
                            Radio252361.this.infoTask.cancel(true);
                            Radio252361.this.infoTask = null;
                            Radio252361.this.trackInfoItem = null;
                            Radio252361.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }

            case TRACK_INFO_DIALOG:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so the dialog is not refilled after a
                // later recreation.
                builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Radio252361.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Radio252361.this.showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown: for the info dialog it fills the sections from the
     * trackInfo fields, and for the progress dialog it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // trackInfoView is created in onCreateDialog, so the sections can be filled only after the
        // info dialog has been built.
        if (id == TRACK_INFO_DIALOG && this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                titleText.setText(title);
            }

            // Artist, album, year, stream status and description all follow the same pattern:
            // heading, line and text are shown when the value is non-empty and hidden with GONE
            // otherwise, so empty sections take no space.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View headingLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (headingLine != null) {
                    headingLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (headingLine != null) {
                    headingLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            headingLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (headingLine != null) {
                    headingLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (headingLine != null) {
                    headingLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            headingLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (headingLine != null) {
                    headingLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (headingLine != null) {
                    headingLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (headingLine != null) {
                    headingLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (headingLine != null) {
                    headingLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            headingLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (headingLine != null) {
                    headingLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is applied in a posted runnable so it runs after layout, when the
                    // description's height is known.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, Radio252361.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (headingLine != null) {
                    headingLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }

        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Live streams use StreamInfoTask2 unless the URI last failed; assets are read through
            // a file descriptor with AssetInfoTask; other items are looked up by URI with
            // StreamInfoTask.
            final AudioItem metaDatum = this.trackInfoItem;
            if (metaDatum != null) {
                if (metaDatum.type.isLiveStream()) {
                    if (isNewBadUrl(metaDatum.uri)) {
                        this.trackInfoItem = metaDatum;

                        StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {
                            @Override
                            public void onError(String uri, int code) {
                                // A failure is routed into the stats callback with null, which
                                // records the URI as failed and still shows the item's own
                                // details.
                                onStreamStats(null);
                            }

                            @Override
                            public void onStreamStats(StreamStats stats) {
                                if (stats == null) {
                                    Radio252361.this.lastBadUrl = metaDatum.uri;
                                }
                                Radio252361.this.showTrackInfo(metaDatum, stats);
                            }
                        };

                        StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{metaDatum.uri});
                    } else {
                        // A URI that already failed is shown at once with empty stats instead of
                        // being retried.
                        this.showTrackInfo(metaDatum, StreamStats.empty());
                    }
                } else {
                    this.trackInfoItem = metaDatum;

                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            Radio252361.this.showTrackInfo(metaDatum, info);
                        }
                    };

                    if (metaDatum.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.infoTask = assetTask;

                        try {
                            String trackPath = metaDatum.uri;
                            // Asset paths are relative to the playlist folder when one is set;
                            // example, folder "a" and URI "b.mp3" open "a/b.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                trackPath = playlist.folder + "/" + trackPath;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(trackPath);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.trackInfoItem = null;

                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public void run() {
                                        Radio252361.this.showTrackInfo(metaDatum, StreamStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask mediaTask = new StreamInfoTask(listener);
                        this.infoTask = mediaTask;
                        mediaTask.execute(new String[]{metaDatum.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item to look up, the progress dialog is removed and an error toast
                // shown, posted for the same reason.
                this.handler.post(new Runnable() {
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        showToast(getString(R.string.error_could_not_get_selected_item));
                    }
                });
            }
        }
    }

    /**
     * Clears the lookup state, then on the handler replaces the progress dialog with the info
     * dialog. Stats other than StreamStats.empty() add the stream description to the title after a
     * blank line, plus a status block. Artist, album and year come from a file's tags.
     */
    private void showTrackInfo(final AudioItem metaDatum, final TrackInfo info) {
        // Only StreamStats results carry stream fields; TrackInfo from file lookups leaves
        // streamStats null and takes the plain branch below.
        final StreamStats streamStats = info instanceof StreamStats ? (StreamStats) info : null;
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    // Compared by identity with the empty() value, which stands for "no stats", so
                    // it gets the same plain treatment as null.
                    if (streamStats != null && streamStats != StreamStats.empty()) {
                        String sep = System.getProperty("line.separator");
                        String title;
                        // Example: item title "Station" and song title "Song" give "Station", a
                        // blank line, then "Song".
                        if (streamStats.getSongTitle().length() > 0) {
                            title = metaDatum.title + sep + sep + streamStats.getSongTitle();
                        } else {
                            title = metaDatum.title;
                        }
                        Radio252361.this.trackInfoTitle = title;

                        // A non-zero status is shown as online, then one line each for current and
                        // unique listeners, peak, maximum and bitrate.
                        String currentStatus = (streamStats.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        currentStatus += (sep +
                                getString(R.string.metadata_current_listeners, streamStats.currentListeners, streamStats.uniqueListeners) +
                                sep +
                                getString(R.string.metadata_peak_listeners, streamStats.peakListeners) +
                                sep +
                                getString(R.string.metadata_max_listeners, streamStats.maxListeners) +
                                sep +
                                getString(R.string.metadata_bitrate, streamStats.bitrate));
                        Radio252361.this.trackInfoShoutcast = currentStatus;
                    } else {
                        Radio252361.this.trackInfoTitle = metaDatum.title;
                        Radio252361.this.trackInfoShoutcast = "";
                    }

                    // A null info yields empty strings, which onPrepareDialog hides.
                    Radio252361.this.trackInfoArtist = info != null ? info.artist : "";
                    Radio252361.this.trackInfoAlbum = info != null ? info.album : "";
                    Radio252361.this.trackInfoYear = info != null ? info.year : "";
                    Radio252361.this.trackInfoDescription = metaDatum.description;
                    // A new dialog starts at the top; only a recreated one uses a saved scroll
                    // offset.
                    Radio252361.this.trackInfoScrollY = 0;
                    Radio252361.this.showingTrackInfo = true;
                    Radio252361.this.showDialog(TRACK_INFO_DIALOG);

                    isNewBadUrl(metaDatum.uri);
                }
            });
        }
    }

    /**
     * Reads the player type preference, binds to the audio service unless a bind is live or
     * pending, and registers any receivers that are missing. updatePlaybackUi does nothing until
     * the service is bound; onServiceConnected repeats it then.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get user's player type preference.
        this.playerType = PodcastPreferences.getPlayerType(Radio252361.this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            // Binding uses a START action intent with player type 3; BIND_AUTO_CREATE creates the
            // service if it is not already running.
            Intent i = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Create/re-create receivers.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252361.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252361.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252361.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Set up play/pause buttons.
        this.updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy saving or expanding,
     * cancels the cache task and blinking, unbinds, unregisters all receivers and stops progress
     * updates. Clearing titleView and seekBar makes later code look the views up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the expandable playlist unless the playlist manager is busy.
        if (playlistExpandable && !Radio252361_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }

        if (serviceBound) {
            this.unbindService(audioConnection);
            // bindPending is reset too, so the next onStart can bind again.
            serviceBound = false;
            bindPending = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * For expandable playlists, an EXPANDED manager status expands again and a SAVED status
     * reloads the saved copy if under 86,400,000 ms (one day) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252361_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position each time the activity leaves the foreground, so
        // restoreListPosition can find it.
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the dialog and refresh state that onCreate reads back. The scroll offset is read from
     * the live view only while the info dialog is shown; otherwise the previous value is written
     * unchanged.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAd = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAd);
    }

    @Override
    public void onDestroy() {
        // Stops a running lookup so its callback does not post dialog work for a destroyed
        // activity.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Scrolls to the saved first row, or row 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Moves the local cursor to index, then, when the adapter has an item there and the service is
     * known, gives the service this playlist and sends a play intent for that index. Clearing
     * titleView makes updatePlaybackUi fetch the new title; if the service is not bound, a bind is
     * started instead.
     */
    private void playTrack(int index) {

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem metaDatum = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        // An index without an adapter item sends nothing to the service; only the local cursor
        // moved.
        boolean dynamicStream = (metaDatum != null);
        if (dynamicStream) {

            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio252361.this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
                this.startService(playIntent);

                this.titleView = null;

                if (!serviceBound) {
                    this.bindPending = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Looks the time view up lazily, since onStop clears related references and the controls
     * layout may lack it.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * The text is stored before the view is touched, so it is saved and restored even when there
     * is no title view.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Refreshes the seek bar, when present, and the time text from the service position, then
     * reposts itself every 1000 ms while the service is playing. Once playback pauses or stops the
     * chain ends, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setTimeText(TimeFormatter.format(trackPosition));
                    } else {
                        seekBar.setProgress(trackPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000); // 1 second

                } else {
                    // If no seekbar, just use timer display text.
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        setTimeText(TimeFormatter.format(trackPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000); // 1 second
                    }
                }
            }
        }
    };

    /**
     * Takes the service from the binder's reference, refreshes the controls, resumes blinking if
     * paused on this playlist, reconciles playlists and runs any waiting auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && Radio252361.this.isPlaylistActive() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {

                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // An empty service gets this playlist. If the service already holds the same list,
                // the activity adopts the service's instance so both share one cursor and state,
                // and the adapter is pointed at it.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // Mirrors setupPlaylistList for the case where the playlist arrived before the
                // service, but plays without checking the service state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Loads the shared cache data file and then switches to this activity's own, in that
            // order.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.preload("audio_cache.dat");
            cacheService.switchTo("Radio252361_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            metadataLoader = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this playlist, so music from
            // another list does not change these controls.
            if (!Radio252361.this.isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);

                // valueOf throws for a name that is not a PlaybackState constant, so the STATE
                // extra must carry an exact enum name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Radio252361.this.seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio252361.this.setTimeText("0:00");

                        Radio252361.this.updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked, except when it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            Radio252361.this.setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the pause button and reads the upcoming title, with
                    // the time reset to "0:00" and blinking stopped.
                    case Preparing:
                        if (audioService != null) {
                            Radio252361.this.setTrackTitle(audioService.getNowPlayingText());
                        }

                        Radio252361.this.updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio252361.this.setTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi refreshes the time and starts progressUpdater; blinking
                        // stops and the time is forced visible, since a blink tick could have left
                        // it hidden.
                        Radio252361.this.updatePlaybackUi();
                        Radio252361.this.updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused swaps the buttons and starts the blinking time display.
                    case Paused:
                        Radio252361.this.updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Redraw visible views to show correct view for current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio252361.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Radio252361.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    Radio252361.this.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // An empty text is shown as the no-track string; a non-empty one is blanked while
                // the service is stopped, unless the title already reads no-track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // If audio service is stopped, don't use the returned title.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                Radio252361.this.setTrackTitle(text);

            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a missing message leaves the title as it
                // was.
                String message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio252361.this.setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Currently no functionality.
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

    /**
     * Handles results from the playlist manager. LOADED and EXPANDED both install the new list
     * with the current repeat and shuffle modes, sync it into the service and rebuild the rows.
     * NOT_LOADED falls back to expanding from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.Radio252361.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service exists and
                // either holds no playlist or holds the same list as the old local one. Example: a
                // service playing an unrelated list gives false, so the new list is not forced
                // onto it.
                boolean playlistActive = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Radio252361.this.playlist)));

                // Repeat and shuffle modes are taken from the old list and carried onto the new
                // one so user choices survive a reload.
                Playlist.RepeatMode repeatMode = Radio252361.this.playlist != null && Radio252361.this.playlist.repeatMode != null ? Radio252361.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlist = Radio252361_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio252361.this.playlist = playlist;
                    Radio252361.this.playlist.repeatMode = repeatMode;
                    Radio252361.this.playlist.shuffleMode = shuffleMode;

                    Radio252361.this.syncServicePlaylist(Radio252361.this.playlist);
                    Radio252361.this.setupPlaylistList();
                    Radio252361.this.savePlaylist();

                    if (playlistActive) {
                        audioService.setPlaylist(Radio252361.this.playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes the controls and resumes blinking if the service is paused on the
                    // new list.
                    Radio252361.this.updatePlaybackUi();

                    if (audioService != null && Radio252361.this.isPlaylistActive() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev542436.app514676.Radio252361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio252361.this.expandPlaylist();

            } else if ("com.mivorio.dev542436.app514676.Radio252361.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistActive = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Radio252361.this.playlist)));

                Playlist.RepeatMode repeatMode = Radio252361.this.playlist != null && Radio252361.this.playlist.repeatMode != null ? Radio252361.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlist = Radio252361_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio252361.this.playlist = playlist;
                    Radio252361.this.playlist.repeatMode = repeatMode;
                    Radio252361.this.playlist.shuffleMode = shuffleMode;

                    Radio252361.this.syncServicePlaylist(Radio252361.this.playlist);
                    Radio252361.this.setupPlaylistList();

                    if (playlistActive) {
                        audioService.setPlaylist(Radio252361.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the spinner does not keep turning.
                Radio252361.this.stopRefreshAnimation();

            } else if ("com.mivorio.dev542436.app514676.Radio252361.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.Radio252361.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf needs an exact PlaylistStatus name; only ERROR_EXPANDING stops the
                    // refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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

    /**
     * Background pass that makes the cache entries for each playlist row agree with the files on
     * disk and with playback state, returning whether any entry changed. The activity field must
     * be set before execute, because every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio252361 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not the service's, the playing item is
                    // AudioItem.empty(), which each row is compared against instead of a real
                    // track.
                    AudioItem playingMetaDatum = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem metaDatum = activity.playlist.getItem(i);
                        if (metaDatum != null) {
                            String key = metaDatum.uri;
                            boolean isPlayingTrack = metaDatum.isSameAs(playingMetaDatum);

                            if (activity.cacheService.hasEntry(key)) {
                                CacheItem item = activity.cacheService.getItem(key);

                                // A row marked cached loses the mark when caching is off or its
                                // file is gone.
                                if (item.cached) {
                                    boolean isFileValid = false;
                                    if (item != null && enableCache && activity.cacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getCachePath(item.fileName));
                                            isFileValid = file.exists();
                                        }
                                    }

                                    if (!isFileValid) {
                                        activity.cacheService.setFlag(key, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileValid = false;
                                    if (item != null && enableCache && activity.cacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getCachePath(item.fileName));
                                            isFileValid = file.exists();
                                        }
                                    }

                                    if (isFileValid) {
                                        activity.cacheService.setFlag(key, true);
                                    } else {
                                        activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = item.state;
                                // With auto-download on, queued downloadable non-live rows are
                                // started here.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (metaDatum.isDownloadable() && !metaDatum.type.isLiveStream()) {
                                        activity.cacheService.download(metaDatum.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    if (!playlistActive || !isPlayingTrack) {
                                        activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            CacheItem.CacheState newState = null;
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (playlistActive && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                if (newState != null) {
                                    activity.cacheService.setState(key, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; continue skips the change flag
                    // when an entry was valid or needed nothing.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem metaDatum = activity.playlist.getItem(i);

                        if (metaDatum != null) {
                            String key = metaDatum.uri;
                            if (activity.cacheService.hasEntry(key)) {
                                CacheItem item = activity.cacheService.getItem(key);

                                if (item.cached) {
                                    boolean isFileValid = false;
                                    if (item != null && enableCache && activity.cacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getCachePath(item.fileName));
                                            isFileValid = file.exists();
                                        }
                                    }

                                    if (isFileValid) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(key, false);
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileValid = false;
                                    if (item != null && enableCache && activity.cacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getCachePath(item.fileName));
                                            isFileValid = file.exists();
                                        }
                                    }

                                    if (isFileValid) {
                                        activity.cacheService.setFlag(key, true);
                                    } else {
                                        activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService svc = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so the cast matches; the rows are redrawn only for
            // an uncancelled pass that changed something.
            boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Don't do anything.
        }
    }

    /**
     * Places a playlist built from the expander settings in the manager's static slot, then asks
     * the manager to fill it from the four resource arrays and save it as the JSON file. The
     * answer arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast with status ERROR_EXPANDING
     * that stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev542436.app514676.Radio252361.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252361_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio252361/radio_playlist_22";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        // Must happen before startService, because the manager reads the starting playlist from
        // this slot.
        Radio252361_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        i.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252361_track_files);
        i.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252361_track_titles);
        i.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252361_track_descriptions);
        i.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252361_track_types);
        i.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252361_playlist.json");
        i.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        this.startRefreshAnimation();
    }
}
