/*
 * Runs a radio screen: a RecyclerView lists the playlist tracks, and the play, pause and stop
 * controls drive a bound AudioService through start-service intents, while its local broadcasts
 * feed the title, elapsed time and button state back in. The playlist is built at once from
 * resource arrays or, when those are expandable, loaded, expanded and saved by
 * Radio252343_PlaylistManager, whose broadcasts replace the playlist field and pass it to the
 * service. onStart binds the service and registers three receivers; onStop saves, unbinds and
 * unregisters them. Row context menus add track info dialogs, sharing, ringtone setting behind a
 * permission chain, and cache downloads.
 */
package com.mivorio.dev542436.app514676;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.Manifest;
import android.annotation.SuppressLint;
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
 * Activity that both shows the playlist and relays user commands; it listens to its own buttons
 * through onClick and to row taps and row context menus through the PlaylistAdapter callbacks, so
 * refreshList passes this one instance three times when it builds the adapter.
 */
public class Radio252343 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Delivers and receives broadcasts only inside this app process; each receiver field below is
     * non-null while it is registered, from onStart until onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The list the screen shows and the service plays. It is replaced whole when the playlist
     * manager's receiver gets a loaded or expanded list. onServiceConnected swaps it for the
     * service's own instance when the service holds a non-empty list for the same playlist. Code
     * must not keep an old reference across those events.
     */
    private Playlist playlist;

    /**
     * -1 means not fetched yet; onCreate fills it from AppInfo, and the share fallbacks pass it to
     * AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Last text given to setTitleText, kept even when the title view is absent so
     * onSaveInstanceState can save it and onCreate can show it again; the Stopped handler compares
     * it with the no_track string.
     */
    private String statusText;
    /**
     * The title, time and seek bar views are looked up lazily on first use; onStop sets titleView
     * and seekBar to null, and playTrack does the same for titleView, so the next update finds
     * them again.
     */
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refresh item from the current options menu, or null when the menu has none; refreshPending
     * remembers a showRefreshAction call made before the menu existed so onCreateOptionsMenu can
     * replay it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;

    /**
     * playlistExpandable says the track arrays must go through the playlist manager; refreshNeeded
     * decides whether the refresh menu item stays. Both are saved in the instance state and
     * restored in onCreate.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    private TrackInfoLoader cacheLoader;

    /**
     * Set up in onCreate; the layout manager also supplies the first fully visible row that
     * savePlaybackState stores and restoreScrollPosition scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset; trackInfoShowing is true from showTrackInfo
     * until the dialog is dismissed or cancelled.
     */
    private View trackInfoView;
    boolean trackInfoShowing;

    /**
     * Values shown by the track info dialog; showTrackInfo fills them, onSaveInstanceState stores
     * them and onCreate restores them, so a recreated dialog shows the same text at the same
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while the progress dialog is up; onPrepareDialog reads it
     * to start the fetch, and it is parcelled into the saved state so a recreated activity fetches
     * again.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose stats fetch failed with an I/O or parse error; isNewHtml
     * compares against it so that stream is not fetched again. volatile makes a write from one
     * thread visible to the others.
     */
    volatile String lastBadHtml;

    /**
     * Preference file for the shuffle and repeat choices, read through getAudioPreferences; the
     * scroll row and player state go to the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.mivorio.dev542436.app514676.AudioActivity";

    /**
     * Actions sent to Radio252343_PlaylistManager by loadPlaylist, expandPlaylist and
     * savePlaylist.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev542436.app514676.Radio252343.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev542436.app514676.Radio252343.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev542436.app514676.Radio252343.PlaylistManager.action.SAVE";

    /**
     * File name handed to the playlist manager for every load, save and expansion, and for the
     * reload PendingIntent built by the download-and-play menu action.
     */
    public static final String PLAYLIST_FILENAME = "Radio252343_playlist.json";

    /**
     * Keys in the activity's getPreferences file; savePlaybackState writes all three and
     * restoreScrollPosition reads LIST_INDEX back.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";

    /**
     * Gates for the context menu entries: only sharing starts enabled, and onContextItemSelected
     * checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean blinkVisible = false;
    /**
     * Display rotation read in onCreate; -1 until then, or when no display is returned.
     */
    private int rotation = -1;

    private int toolbarColor;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * autoPlayTrack is the row index from the starting intent's AutoPlayTrack extra, or -1 for
     * none; it is consumed by refreshList or onServiceConnected, whichever finds both a playlist
     * and the service. autoPlayPending asks those same places to start row 0.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null because commands can arrive before the connection completes.
     */
    private AudioService audioService;
    /**
     * serviceBinding is true from bindService until onStop, serviceBound from onServiceConnected
     * until unbinding or disconnection; onStart binds only when both are false, which stops a
     * second binding being made across restarts.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Background reconciliation of cache entries; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Cache service obtained through cacheConnection; null until that connects, and while null the
     * cache menu actions fall back to start-service intents.
     */
    private AudioCacheService audioCacheService;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Icon and text tint colors; applyToolbarTheme overwrites them when it can resolve a color
     * from the toolbar theme or is handed a swatch text color.
     */
    private int toolbarColorSet = -536870913;
    private int toolbarColorAlt = -536870913;
    private boolean shareMenuVisible = true;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; dialog
     * removal and showTrackInfo's UI work go through it.
     */
    private final Handler handler = new Handler();

    /**
     * Ids for the managed dialogs built by onCreateDialog and filled by onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The ringtone request waiting for a permission answer: pendingRequestType holds a REQUEST_*
     * code and pendingRequestTrack the row index, both -1 when nothing waits. They survive the
     * rationale dialog and the trip to system settings, and each answer path sets them back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    // (These should map to "requestType" arguments.)
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    /**
     * Also used as the runtime permission request codes, which lets onRequestPermissionsResult
     * tell which sound type to set.
     */
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the three sound-type codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Blinks the time text while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the time view between visible and invisible; wherever the timer is
            // stopped the view is then forced visible, since it may stop on an invisible tick.
            if (timeView != null)
            {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Asks the playlist manager service to read the saved playlist file; maxAge travels as the
     * MAX_AGE_MILLISECS extra, and onCreate passes 0 when a track info dialog must be rebuilt.
     * Nothing is returned: the playlist field changes only when PlaylistManagerReceiver gets a
     * broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(ACTION_LOAD, null, this, Radio252343_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Storage step of setting a sound. The request is stored first so the asynchronous answers can
     * find it. Without WRITE_EXTERNAL_STORAGE it shows a rationale dialog whose OK button requests
     * it, or requests it at once, with the REQUEST_* type as request code so
     * onRequestPermissionsResult resumes; with it, setRingtone runs right away. Example: alarm on
     * row 4 with permission granted calls setRingtone(4, TYPE_ALARM) and clears the pending pair.
     */
    private void requestRingtonePermission(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingRequestTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Build AlertDialog explanation.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as request code; it equals requestType
                                // here, as the field was set when this method began.
                                ActivityCompat.requestPermissions(Radio252343.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestType);
                                break;
                            // Cancel, or any other button, drops the pending request so no later
                            // callback acts on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };
                // Back or an outside touch closes the dialog without a button, so the pending pair
                // is cleared the same way.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };

                // Show the AlertDialog and request permission if OK button clicked.
                showPermissionDialog(message, listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        }
        else
        {
            // We already have permission to write files, so proceed with original request.
            switch (requestType)
            {
                case REQUEST_RINGTONE_PERMISSION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND_PERMISSION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared because this path finished without any callback; onActivityResult checks
            // these fields and would otherwise replay the request.
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays, with
     * SAVE_AFTER_EXPANDING set. PlaylistManagerReceiver adopts the result on PLAYLIST_EXPANDED and
     * hides the refresh action then, or on an ERROR_EXPANDING status. Shuffle follows the current
     * playback order and repeat starts off.
     */
    private void expandPlaylist()
    {
        // Start the PlaylistManager service to expand the list of track files.
        Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Radio252343_PlaylistManager.class);

        // The expander carries name, modes and owner class but not the track arrays; those go in
        // the intent as resource ids. It is handed over through a static setter on the manager
        // before the service is started.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252343/radio_playlist_4";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // getPlaybackOrder gives the current playlist's mode, else the service's, else sequential.
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio252343_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252343_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252343_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252343_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252343_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Expands the refresh action now, or marks it to expand once the options menu exists.
        showRefreshAction();
    }

    /**
     * Builds the controls, list and ad, restores saved dialog and refresh state, takes the
     * auto-play row from a fresh start intent, and then gets a playlist: directly from resources,
     * or by asking the playlist manager, unless a load is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252343_activity_title);

        // Insert the radio controls into the layout stub at the bottom of the activity.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id set inside radio_controls on the inflated view instead of
            // replacing it.
            stub.setInflatedId(ViewStub.NO_ID);
            View playbackView = stub.inflate();
            // If we didn't inflate successfully, hide the layout placeholder.
            if (playbackView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is found once and wired to onClick; a control absent from the inflated
        // layout is skipped rather than failing.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Set up RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so it
        // need not remeasure itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Set when a track info or progress dialog must be rebuilt; it makes the saved playlist
        // load below use a maximum age of 0.
        boolean needGettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Restore saved instance state from before a configuration change.
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            needGettingTrackInfo = trackInfoShowing;
            // The key LastBad7Html must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means the progress dialog was up, so its fetch has to run again.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                needGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text shown before recreation; null when none was ever set.
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            // Refresh and expandability state are restored here; the loading branch below
            // recomputes them only on a fresh start.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // Read only on a fresh start, so a rotation does not replay the auto-play request.
        if (startIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager already reports a load in progress, no second load is started and the
        // playlist stays null until PlaylistManagerReceiver receives one.
        if (!Radio252343_PlaylistManager.isLoading(this))
        {
            // Not currently loading the playlist, so either load it from internal
            // storage or build it directly from the resource arrays.

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252343_track_types, R.array.Radio252343_track_files);
            // An expandable list goes through the manager, so the refresh menu item is kept for
            // rebuilding it.
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Load the playlist from internal storage.
                long maxAge = 86400000L; // 24 hours in ms
                // A dialog being rebuilt asks for maxAge 0 instead of 86400000 (24 × 60 × 60 ×
                // 1000).
                if (trackInfoShowing || needGettingTrackInfo)
                {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // Build the playlist right in the activity and bind it to the list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252343/radio_playlist_4";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio252343_track_files,
                        R.array.Radio252343_track_titles,
                        R.array.Radio252343_track_descriptions,
                        R.array.Radio252343_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                // Built synchronously, so refreshList can bind the adapter at once; no manager
                // round trip happens for this case.
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start while a load runs, the flags are computed here; after recreation
            // the restored values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252343_track_types, R.array.Radio252343_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already underway gets its refresh action shown again, or queued until
            // the menu exists.
            if (Radio252343_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad handling.
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, container);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the text color from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * syncPlaybackUi and progressRunnable show "0:00" instead of calling this when the service
     * reports -1.
     */
    private static String formatTime(int timeInSecs)
    {
        return TimeFormatter.format(timeInSecs);
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException, and every setRingtone call in this class passes one of the three
     * handled types.
     */
    private String ringtoneTypeLabel(int type)
    {
        int typeId;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(typeId);
    }

    /**
     * Share is pinned to the action bar when shareMenuVisible, else removed. The refresh item is
     * kept only when refreshNeeded, and a showRefreshAction that ran before the menu existed is
     * replayed here through refreshPending. The result comes from the base class's three-argument
     * overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles toolbar actions; handled stays false for unmatched ids and for the shuffle items,
     * whose result therefore comes from the base class. Repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Stores the scroll row and player state before the expansion replaces the list,
                // so restoreScrollPosition can return to the same row afterwards.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text prefers the service: listening_to formatted with the now-playing text,
            // then a space and the URI for a remote item. Without a service track it describes the
            // playlist's selected row; with nothing at all it falls back to listening_to with the
            // app name. Example: now-playing "Song" on a remote item gives the formatted "Song"
            // text, a space and item.uri.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not a real title, so it is not shared.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Describes the selected row; a current index of -1 means none is selected and
                    // skips this branch.
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    String appName = AppInfo.getAppName(Radio252343.this, accentColor);
                    shareText = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Sends the service its own stop action; without a connected service nothing is sent,
            // but the item still counts as handled.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIt = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIt);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Return from the system write-settings screen. If writing is now allowed and a request is
     * pending, it moves on to the storage permission step; otherwise the pending request is
     * dropped. Other request codes pass straight to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRequestTrack != -1)
                {
                    requestRingtonePermission(pendingRequestType, pendingRequestTrack);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Finishes the storage request started in requestRingtonePermission: the request code is the
     * REQUEST_* type and the row comes from pendingRequestTrack. An empty result array, as when
     * the request is interrupted, or a denial sets nothing. Unknown codes go to the base class,
     * and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Coming back from the stopped state, an expandable list is re-read according to the manager's
     * stored status: EXPANDED triggers another expansion, SAVED a load with a 24-hour maximum age,
     * and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // The list is expandable, so act on the state of the saved playlist.
            AdManager.refresh();

            PlaylistStatus status = Radio252343_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000L; // 24 hours in ms
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Binds the audio service and registers the three receivers; onStop undoes each, and the null
     * checks keep a second onStart from registering a receiver twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor mid-binding, so repeated onStart calls do not make
        // duplicate connections; BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);

            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneSetFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            ringtoneSetFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            ringtoneSetFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneSetFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistLoadedFilter = new IntentFilter(
                    "com.mivorio.dev542436.app514676.Radio252343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistLoadedFilter.addAction("com.mivorio.dev542436.app514676.Radio252343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistLoadedFilter.addAction("com.mivorio.dev542436.app514676.Radio252343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistLoadedFilter.addAction("com.mivorio.dev542436.app514676.Radio252343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistLoadedFilter.addAction("com.mivorio.dev542436.app514676.Radio252343.PlaylistManager.broadcast.ERROR");
            playlistLoadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistLoadedFilter);
            }
        }

        // Brings the controls up to date when the service is already connected; before
        // onServiceConnected this returns at once.
        syncPlaybackUi();
    }

    /**
     * True only when the service is connected and playing from the same playlist as this screen,
     * judged by isSamePlaylist rather than identity; the receivers and controls use it to ignore a
     * service busy with another list.
     */
    private boolean isPlaybackActive()
    {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 no user approval is checked, so the result is true; from 23 on,
     * Settings.System.canWrite decides.
     */
    @SuppressLint("NewApi")
    private boolean canWriteSettings()
    {
        // The WRITE_SETTINGS permission has to be granted by the user on version 23 or higher.
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Settings step, used when settings cannot be written: stores the request, then asks through a
     * dialog. OK opens the system screen for this package with REQUEST_WRITE_SETTINGS_PERMISSION,
     * so onActivityResult resumes with requestRingtonePermission; Cancel or dismissal drops the
     * request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int track)
    {
        pendingRequestType = requestType;
        pendingRequestTrack = track;

        // We need to request the WRITE_SETTINGS permission and get the
        // user's approval before proceeding.

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };

        // Show AlertDialog and allow or deny the request.
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * without a button calls cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener dialogListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A device reporting PHONE_TYPE_NONE cannot take a ringtone; a null TelephonyManager counts as
     * capable.
     */
    private boolean isPhoneCapable()
    {
        // WiFi-only tablets have no phone type.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ringtone files need external storage, so setRingtone checks this first.
     */
    private static boolean isExternalStorageMounted()
    {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Remembers the first fully visible row, the player state name and the current track index.
     * NO_POSITION, meaning no row is fully visible, is stored as 0. Nothing is written while the
     * layout manager is null, and the player entries are skipped without a playlist. commit writes
     * synchronously before returning.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION)
            {
                firstIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, firstIndex);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // Commit the edits!
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tears down what onStart set up: saves an expandable list unless the manager is already
     * saving or expanding it, cancels the cache sync, stops blinking, unbinds the service and
     * unregisters all three receivers, then stops the one-second tick and drops the cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio252343_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        // Both flags are reset, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            // Unregister the ringtone receiver.
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeView != null)
        {
            // Removes the pending tick posted on the time view.
            timeView.removeCallbacks(progressRunnable);
        }

        titleView = null;
        seekBar = null;

        // Collapses the refresh action and clears any pending request to show it.
        hideRefreshAction();
    }

    /**
     * Copies the service's state into the controls, but only when the service plays this screen's
     * playlist. With a current track it sets the title (only when the title view is not cached
     * yet), the position or "0:00" for -1, and restarts the one-second tick while playing; without
     * a track the time is "0:00". Play and pause buttons then follow isPlaying.
     */
    private void syncPlaybackUi()
    {
        if (audioService == null || !isPlaybackActive())
        {
            return;
        }

        int position;
        if (audioService.hasCurrentTrack())
        {
            if (titleView == null)
            {
                setTitleText(audioService.getNowPlayingText());
            }

            position = audioService.getPosition();
            String positionText;
            if (position != -1)
            {
                positionText = formatTime(position);
            }
            else
            {
                positionText = "0:00";
            }
            setTimeText(positionText);
            if (audioService.isPlaying() && timeView != null)
            {
                // Removing first keeps a single tick chain running even when this is called
                // repeatedly.
                timeView.removeCallbacks(progressRunnable);
                timeView.postDelayed(progressRunnable, 1000);
            }
        }
        else
        {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * True for a non-null URI that differs from the last failed stream; null gives false, so an
     * item without a URI shows empty stats instead of fetching.
     */
    private boolean isNewHtml(String uri)
    {
        boolean isNew = false;

        if (uri != null && !uri.equals(lastBadHtml))
        {
            isNew = true;
        }
        return isNew;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio252343_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Looks the view up on first use; a layout without it just skips the update.
     */
    private void setTimeText(String timeString)
    {
        if (timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null)
        {
            timeView.setText(timeString);
        }
    }

    /**
     * One-second position poll: reads the service position, updates the seek bar when one is
     * cached and the time text, and posts itself again only while the service is playing, so the
     * chain ends by itself on pause or stop. A -1 position shows "0:00" but is still passed to the
     * seek bar.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPos = audioService.getPosition();
                    String currentPosString;
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        currentPosString = formatTime(currentPos);
                    }
                    else
                    {
                        seekBar.setProgress(currentPos);
                        currentPosString = "0:00";
                    }
                    setTimeText(currentPosString);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int currentPos = audioService.getPosition();
                    String currentPosString;
                    if (currentPos != -1)
                    {
                        currentPosString = formatTime(currentPos);
                    }
                    else
                    {
                        currentPosString = "0:00";
                    }
                    setTimeText(currentPosString);
                    if (audioService.isPlaying())
                    {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stores the text in statusText even when no title view exists, so it can still be saved and
     * restored.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * When both buttons exist exactly one is visible: pause only when isPlaying is true and the
     * service's playlist is this screen's. Example: the service is playing another list, so
     * isPlaying is true but play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playbackActive = isPlaying && isPlaybackActive();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playbackActive)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playbackActive)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a row's menu. The group id encodes the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the row index, which onContextItemSelected reads
     * back. For an invalid index nothing is added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
        {
            // No point creating the menu if there isn't a playlist and a track
            return;
        }

        // If the track itself has a name, display it at the top of the menu.
        AudioItem item = playlist.getItem(index);
        // Info is offered only for a row with an item; otherwise the header uses the generic menu
        // title.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add "Set to ringtone, etc." depending on the activity configuration.
        if (ringtoneAllowed && isPhoneCapable())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative indexes are ignored; any other row plays.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the event name "radio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Selects the row in the playlist, takes the item from the adapter, hands the playlist to the
     * service and sends its play action with the row index. Nothing plays without both an item and
     * a service. If the binding has dropped, it binds again with the same intent and leaves the UI
     * update to onServiceConnected.
     */
    private void playTrack(int pos)
    {
        if (playlist != null)
        {
            // The selection changes even when nothing can be played.
            playlist.setCurrentIndex(pos);
        }

        AudioItem item = null;
        // The cast relies on refreshList having installed a PlaylistAdapter; recyclerView itself
        // is set in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(pos);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            String serviceAction = audioService.getPlayAction();
            Intent playIntent = new Intent(serviceAction, null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", pos);
            startService(playIntent);

            // The title view is looked up again on the next update.
            titleView = null;

            if (!serviceBound)
            {
                // The audio player service isn't bound yet, so bind it.
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as
     * start-service intents; previous and next go to the service when it plays this list,
     * otherwise they only move the local selection and redraw; the shuffle indicator toggles and
     * the repeat indicator cycles.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Start playing the selected track or the first track, if none selected.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                String startPlayback = audioService.getPlayAction();
                Intent playIntent = new Intent(startPlayback, null, this, audioService.getClass());
                // Play starts from the playlist's selected row, or 0 when there is no playlist.
                int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", startIndex);
                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause playback.
            if (audioService != null)
            {
                String pausePlayback = audioService.getPauseAction();
                Intent pauseIntent = new Intent(pausePlayback, null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            // Stop playback.
            if (audioService != null)
            {
                String stopPlayback = audioService.getStopAction();
                Intent stopIntent = new Intent(stopPlayback, null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous playlist track.
            if (isPlaybackActive())
            {
                String prevAction = audioService.getPreviousAction();
                Intent prevIntent = new Intent(prevAction, null, this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if (playlist == null)
                {
                    String noPlaylistMessage = getString(R.string.error_no_playlist);
                    Toast.makeText(this, noPlaylistMessage, Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the selection moves; nothing starts playing.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if (id == R.id.next)
        {
            // Next playlist track.
            if (isPlaybackActive())
            {
                String nextAction = audioService.getNextAction();
                Intent nextIntent = new Intent(nextAction, null, this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist == null)
                {
                    String noPlaylistMessage = getString(R.string.error_no_playlist);
                    Toast.makeText(this, noPlaylistMessage, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null playlist or mode
            // counts as OFF, so the first tap chooses ONE_TRACK.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
            {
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

    /**
     * Chooses the current order: the playlist's mode when there is a playlist, else the service's,
     * else SEQUENTIAL. The playlist's mode is returned as it is, even if null.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the order to both the screen's playlist and the service's, which can be different
     * objects, persists its name under PLAYLIST_MODE, and shows the message when it is non-empty;
     * the menu items pass null to stay silent.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode newShuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newShuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newShuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service gets it through setRepeatMode, the local playlist by
     * field, and REPEAT_MODE keeps the name.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Gives the manager the current playlist through its static setter, then asks it to save to
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist()
    {
        // Start the PlaylistManager service to save the list of track files.
        Intent intent = new Intent(ACTION_SAVE, null, this, Radio252343_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio252343_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    // Applies the service's playback position and state to a freshly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Makes the service follow a newly loaded list. When the service list is another object,
        // it continues only if it is the same playlist as newPlaylist, then finds the service's
        // current item in the new list by item, then by URI. Example: the service plays an item at
        // row 4 that sits at row 5 in the new list, so the new list selects 5. The player state is
        // copied and the service adopts newPlaylist; the early return leaves the service list
        // untouched.
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.prepare();

                // The receiver assigns playlist before calling, so this compares the service list
                // with newPlaylist; when they are equal the index search is skipped.
                if (!currentPlaylist.equals(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service list's own index is trusted only if its item still matches what
                    // the service is playing.
                    if (currentIndex == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index that was not found, -1, leaves the new list's selection as it was.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Reflect whatever the service was doing (if anything).
                newPlaylist.playerState = audioService.getState();
            }
            // A service without a playlist also receives the new list here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Runs the action chosen from a row menu: the group id picks the action and the item id is the
     * row index. Item id -1 and unknown groups go to the base class. Every handled group returns
     * true, even when its checks stop it doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        boolean trackAnalytics = false;
        switch (menuItem.getGroupId())
        {
            case 6: // Track Info
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        // The item is stored before showDialog because onPrepareDialog for the
                        // progress dialog reads pendingItem to start the fetch.
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 1: // Ringtone
                if (ringtoneAllowed)
                {
                    // The settings permission comes first; once settings are writable, the storage
                    // permission step follows.
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_RINGTONE_PERMISSION, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, index);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_ALARM_SOUND_PERMISSION, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, index);
                    }
                }
                break;
            case 4: // Share
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            String shareText = describeItem(item);
                            if (shareText.length() == 0)
                            {
                                String appName = AppInfo.getAppName(Radio252343.this, accentColor);
                                shareText = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads through the cache service and plays when ready: a PendingIntent wraps the
            // play intent for this row and playlist, plus a second PendingIntent that reloads the
            // saved playlist. Each gets a new code from RequestCodes.next, since the system shares
            // PendingIntents with equal intents and the same code. Live streams and
            // non-downloadable items are skipped.
            case 11: // Download and play when ready
            {
                if (playlist == null)
                {
                    break;
                }
                final AudioItem item = playlist.getItem(index);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream())
                {
                    break;
                }
                final int requestCode = RequestCodes.next();
                final Playlist queuePlaylist = playlist;
                String title = item.title;
                final Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this,
                        AudioService.class);
                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                if (queuePlaylist != null)
                {
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", queuePlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio252343_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                {
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                }

                final Intent loadPlaylistIntent = Radio252343_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                // With a null PendingIntent the user is told and nothing is downloaded.
                final PendingIntent onCacheItemReady = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (onCacheItemReady == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                // A bound cache service is called directly; otherwise the request goes as a
                // DOWNLOAD intent with the ready intent attached.
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(item.uri, false, true, onCacheItemReady);
                }
                else
                {
                    // Let the cache service download the item and then play it.
                    Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", onCacheItemReady);
                    startService(downloadIntent);
                }
                trackAnalytics = true;
                break;
            }
            // Same checks as above, but the item is only downloaded, not played.
            case 12: // Download
            {
                if (playlist == null)
                {
                    break;
                }
                final AudioItem item = playlist.getItem(index);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream())
                {
                    break;
                }
                if (audioCacheService != null)
                {
                    audioCacheService.download(item.uri);
                }
                else
                {
                    // Let the cache service download the item without playing it.
                    Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // Cancel download
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Both ids start the row through playTrack.
            case 14:
            case 15:
            {
                playTrack(index);
                trackAnalytics = true;
                break;
            }
            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case 16: // Pause
            {
                boolean isCurrent = (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index));
                if (isCurrent)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    String serviceAction = audioService.getPauseAction();
                    startService(new Intent(serviceAction, null, this, audioService.getClass()));
                }
                break;
            }
            case 17: // Stop
            {
                boolean isCurrent = (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index));
                if (isCurrent)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    String serviceAction = audioService.getStopAction();
                    startService(new Intent(serviceAction, null, this, audioService.getClass()));
                }
                break;
            }
            // Removing from the cache first stops playback when the row is playing, then sets the
            // cache size to 0; the list is redrawn only if something changed, and nothing happens
            // without a service.
            case 18: // Remove from cache
            {
                if (audioService != null && playlist != null)
                {
                    boolean playlistUpdated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setSize(playlist.getUri(index), 0);
                        }

                        playlistUpdated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setSize(playlist.getUri(index), 0);

                        playlistUpdated = true;
                    }

                    if (playlistUpdated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletion goes to the bound cache service, or as a DELETE intent when it is not
            // bound.
            case 19: // Delete cached file
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(item.uri);
                        }
                        else
                        {
                            // Let the cache service delete the item.
                            Intent deleteIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }

        if (trackAnalytics)
        {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Last step of the sound chain. Checks, in order, external storage, a playlist, a valid row,
     * that the item is not a live stream, and phone capability for the ringtone type, each with
     * its own toast; then hands the item, the playlist folder and the type to SetRingtoneService.
     * Example: a live stream row chosen as alarm gets the unable_to_set_live_stream message with
     * the alarm label.
     */
    private void setRingtone(int index, int type)
    {
        if (!isExternalStorageMounted())
        {
            // There's no external storage to hold the ringtone file.
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type));

            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index))
        {
            item = playlist.getItem(index);
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            String errorMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type));

            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone can't be set unless we're a phone (not WiFi-only).
        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Pass in the track and playlist folder.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    /**
     * Saves the scroll row and player state each time the screen leaves the foreground, and clears
     * the configuration-change flag.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info fetch and drops the pending item and service reference before the
     * base class finishes.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the dialog, refresh and title state under the keys onCreate reads. The scroll offset
     * is read from the dialog's scroll view only while the dialog shows; otherwise the
     * TrackInfoScrollY key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // All restoration of state happens in onCreate().
    }

    /**
     * Creates the two managed dialogs. The info dialog inflates its view into trackInfoView so
     * onPrepareDialog can fill it; OK and cancel both clear trackInfoShowing. The progress
     * dialog's cancel stops the fetch and removes the dialog so the next showDialog builds a new
     * one; without a running task the cancel does nothing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // We handle this the same as clicking OK.
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Refreshes a managed dialog each time it is shown: the info dialog copies the stored fields
     * in, and the progress dialog starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Does nothing unless the info dialog is meant to be showing and its view exists.
                if (!trackInfoShowing || trackInfoView == null)
                {
                    return;
                }

                String fieldText;
                View titleView;
                View lineView;

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    fieldText = trackInfoTitle;
                    // A null or empty title shows the track_has_no_title text.
                    if (fieldText == null || fieldText.length() == 0)
                    {
                        fieldText = getString(R.string.track_has_no_title);
                    }
                    textView.setText(fieldText);
                }

                titleView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider and text together, or hides all
                // three when empty, so no blank section appears; album, year, the stream field and
                // description follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (titleView != null)
                    {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (titleView != null)
                    {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                titleView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (titleView != null)
                    {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (titleView != null)
                    {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                titleView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (titleView != null)
                    {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (titleView != null)
                    {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (titleView != null)
                    {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (titleView != null)
                    {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                titleView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (titleView != null)
                    {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the scroll position once the view is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted so it runs once the view is laid out; the offset is 0
                                    // from showTrackInfo or the value saved before recreation.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (titleView != null)
                    {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem getInfoItem = pendingItem;
                // With no item the dialog is removed through the handler, which runs after this
                // prepare call returns.
                if (getInfoItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                // Live streams fetch listener statistics with StreamInfoTask2 unless this URI
                // failed before; a URI that failed before shows the dialog with empty stats
                // instead.
                if (getInfoItem.type.isLiveStream())
                {
                    if (isNewHtml(getInfoItem.uri))
                    {
                        // Get the stream statistics, then show them.
                        pendingItem = getInfoItem;
                        StreamInfoTask2.DownloadListener2 listener =
                                new StreamInfoTask2.DownloadListener2() {
                            @Override
                            public void onStreamStats(StreamStats stats)
                            {
                                showTrackInfo(getInfoItem, stats);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // Only I/O and parse errors mark the URI as bad; other error codes
                                // leave it open to another try.
                                if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                    lastBadHtml = uri;
                                }
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio252343.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };

                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { getInfoItem.uri });
                    }
                    else
                    {
                        showTrackInfo(getInfoItem, StreamStats.empty());
                    }
                }
                else
                {
                    pendingItem = getInfoItem;
                    TrackInfoListener listener =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    showTrackInfo(getInfoItem, info);
                                }
                            };

                    // Packaged assets are opened from the app's assets, under the playlist folder
                    // when one is set: folder "radio" and URI "a.mp3" give "radio/a.mp3".
                    if (getInfoItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String trackFile = getInfoItem.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder))
                            {
                                trackFile = playlistFolder + "/" + trackFile;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(trackFile);
                            task.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(getInfoItem, StreamStats.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // A local or Web file.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { getInfoItem.uri });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ignores null or empty text; otherwise shows it on the one reusable Toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets refreshPending,
     * which onCreateOptionsMenu replays and the instance state keeps across recreation.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
        {
            // Show it as soon as the menu item exists.
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending too, so a collapsed refresh is not replayed when the menu is next
     * built.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the controls' background alone, but the text tint is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextColor)
    {
        // The music controls take the swatch color as background.
        if (swatchRgb != -1)
        {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(swatchTextColor);
    }

    /**
     * Resolves the tint: -1 means read the text color from the toolbar_theme attribute, any other
     * value is used as given; if that attribute cannot be resolved, the previous tint stays.
     * toolbarColorAlt becomes the theme's accent with that tint as fallback. The tint then goes
     * onto the play, pause and stop icons and the title and time text.
     */
    private void applyToolbarTheme(int textColor)
    {
        if (textColor == -1)
        {
            // Take the text color from the toolbar theme.
            int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
                toolbarColorSet = textColor;
            }
        }
        else
        {
            toolbarColorSet = textColor;
        }

        toolbarColorAlt = toolbarColorSet;
        int themeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttrId != 0)
        {
            toolbarColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttrId), toolbarColorSet);
        }

        ImageView imageView;
        TextView title;
        TextView textView;

        // Use the text color for the play/pause buttons.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            // SRC_IN keeps each icon's shape and replaces its color with the tint.
            imageView.setColorFilter(toolbarColorSet, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(toolbarColorSet, PorterDuff.Mode.SRC_IN);
        }

        // Use the color for the track title and time text.
        title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(toolbarColorSet);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(toolbarColorSet);
        }

        // And for the Stop button.
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(toolbarColorSet, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Ends a fetch and shows its result. Task and pending item are cleared at once; the UI work is
     * posted to the handler, so it runs on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        // Only StreamStats carry listener data; any other TrackInfo gives null here.
        final StreamStats stats = info instanceof StreamStats ? (StreamStats) info : null;
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // StreamStats.empty() is compared by reference, so only that shared instance
                    // counts as no data.
                    if (stats != null && stats != StreamStats.empty())
                    {
                        // With stats the title gets the song as its own paragraph, and
                        // trackInfoShoutcast gets one line each for status, listeners, peak,
                        // maximum and bitrate. Example: item "Radio One" with song "Hit" gives
                        // "Radio One", two separators, then "Hit".
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (stats.getSongTitle().length() > 0)
                        {
                            trackInfoTitle += separator + separator + stats.getSongTitle();
                        }
                        // Any non-zero status counts as online.
                        int statusId = stats.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(statusId) + separator +
                                getString(R.string.metadata_current_listeners,
                                        stats.currentListeners, stats.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Null info leaves artist, album and year empty.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog returns early while it is
                    // false.
                    trackInfoShowing = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only with a bound cache service and a non-empty path whose cache file exists on disk.
     */
    private boolean isCachedFilePresent(String filePath)
    {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getCachePath(filePath)).exists();
    }

    /**
     * Builds share text: the title plus album, artist and year in brackets as available, then the
     * URI for remote items; without a title, the URI alone. The result always goes through
     * listening_to. Example: title "Song", album "A", year "1999" and no artist give "Song (A,
     * 1999)" before formatting.
     */
    private String describeItem(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            String description = item.title;
            if (description != null && description.length() > 0)
            {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                // Append track album, artist and year, as available, to the track title.
                boolean hasTrackAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasTrackYear = trackYear != null && trackYear.length() > 0;
                // Brackets appear only when at least one of the three parts is non-empty, and the
                // parts are joined by ", ".
                if (hasTrackAlbum || hasTrackArtist || hasTrackYear)
                {
                    description += " (";
                    if (hasTrackAlbum)
                    {
                        description += trackAlbum;
                        if (hasTrackArtist)
                        {
                            description += ", " + trackArtist;
                        }
                        if (hasTrackYear)
                        {
                            description += ", " + trackYear;
                        }
                    }
                    else if (hasTrackArtist)
                    {
                        description += trackArtist;
                        if (hasTrackYear)
                        {
                            description += ", " + trackYear;
                        }
                    }
                    else if (hasTrackYear)
                    {
                        description += trackYear;
                    }
                    description += ")";
                }

                // Append the link, if the track has one.
                if (item.isRemote())
                {
                    result = (description.length() > 0 ? description + " " : description) + item.uri;
                }
                else
                {
                    result = description;
                }
            }
            else
            {
                // No title; do we at least have a URI?
                description = item.uri;
                if (description != null && description.length() > 0)
                {
                    result = item.uri;
                }
            }
        }

        // We want "Listening to <title>".
        result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Follows the audio service's broadcasts while it plays this screen's playlist: state changes,
     * position, now-playing text, and errors shown as the title. Broadcasts arriving while another
     * list is active are dropped first.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If we aren't the current player instance, throw the Broadcast away.
            boolean isCurrent = isPlaybackActive();
            if (!isCurrent)
            {
                return;
            }

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                // stateName must be a PlaybackState constant name; valueOf throws for anything
                // else, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the new title, the pause button, a steady time and a zero
                    // position.
                    case Preparing:
                        if (audioService != null)
                        {
                            String name = audioService.getNowPlayingText();
                            setTitleText(name);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeView != null)
                        {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeView != null)
                        {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // A real title is blanked on stop; the no_track placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;
                    // Playing resyncs the controls, which also restarts the one-second tick, and
                    // stops any blinking.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        // Stop any blinking.
                        if (blinkTimer != null && timeView != null)
                        {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused makes the time blink until another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the time while paused.
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Update the list appearance to reflect the change in the currently playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action))
            {
                // Set the position of the track.
                if (seekBar != null)
                {
                    // An absent position extra is taken as 0.
                    int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(formatTime(pos));
                }
                else
                {
                    // No seek bar, so just update the time text instead.
                    int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(pos));
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; while stopped, non-empty text is
                // blanked unless the title already is the placeholder.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    // Don't show a playing title while stopped.
                    text = "";
                }
                setTitleText(text);
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                // Errors without a message leave the title as it was.
                if (errorMessage != null)
                {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with what the service is playing, on a
     * background thread, and returns whether anything changed; onPostExecute redraws the list
     * then. Each loop checks isCancelled, so onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio252343 activity;

        {
            // Instance initializer keeps the outer activity for the background code.
            activity = Radio252343.this;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // The settings are read once per run, so all rows are judged alike.
                final boolean CACHE_ENABLED = CacheSettings.isCacheEnabled();
                final boolean AUTO_DOWNLOAD = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Playback states are applied only when the service plays this list; otherwise
                    // the current item is an empty item that matches no row.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    if (isCurrent)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isTrackPlaying = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag stays only if caching is on and the file exists;
                                // otherwise it is cleared.
                                if (cacheItem.cached)
                                {
                                    // Verify that tracks marked as cached are actually there.
                                    if (!(CACHE_ENABLED && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED row not yet flagged gets the flag when its file
                                    // exists, or falls back to NONE.
                                    if (CACHE_ENABLED && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued downloadable row that is not a
                                // live stream starts downloading; this does not count as a change.
                                if (AUTO_DOWNLOAD && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Start or resume the queued track, if it isn't a stream.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isTrackPlaying))
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped player leaves its state
                            // alone.
                            if (isCurrent && isTrackPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service, so just verify that the cached state is correct.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    // Same file checks as above without any playback state; a row
                                    // needing no change is skipped with continue, so it does not
                                    // set changed.
                                    if (CACHE_ENABLED && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (CACHE_ENABLED && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        /**
         * The result is unboxed to Boolean, so doInBackground must return one; a cancelled run or
         * an unchanged cache leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Object res)
        {
            Boolean changed = (Boolean) res;

            // If we changed anything, redraw the list.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from the playlist manager. A loaded or expanded list replaces ours, with
     * repeat kept from our list (OFF without one) and shuffle taken from getPlaybackOrder. It is
     * then synced into the service and rebound to the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old list, before it is replaced: false with no service, or
                // when the service holds a different non-null playlist; a service with no playlist
                // counts as current.
                boolean isCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    isCurrent = false;
                }

                // Repeat is carried over from the old list; shuffle is read before playlist
                // changes, so it too comes from the old list when one exists.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // The manager hands the result through a static getter; a null result leaves
                // everything unchanged.
                Playlist newPlaylist = Radio252343_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync must follow the assignment above, since syncServicePlaylist
                    // compares against the playlist field.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Save the loaded playlist.
                    savePlaylist();

                    // When current, the service is given this list again after the sync.
                    if (isCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();
                    // Restarts blinking for a paused service, matching what onServiceConnected
                    // does.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev542436.app514676.Radio252343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // There's no playlist saved, so expand it from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    isCurrent = false;
                }

                // Same adoption as PLAYLIST_LOADED but without saving or resuming the blink; the
                // refresh action is hidden even when no list arrived.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Radio252343_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (isCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.mivorio.dev542436.app514676.Radio252343.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // hides the refresh action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binds the playlist to the list, restores the saved scroll row, then handles auto-play once
     * both a playlist and the service exist. A requested row plays when the service is stopped, or
     * paused on another playlist, and the request is dropped either way. With no request, row 0
     * plays only when autoPlayPending is set. Without the service the request waits for
     * onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as click, item-click and
            // context-menu listener; later calls swap the playlist into the existing adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio252343));
        }
        else
        {
            // Reset the playlist for this RecyclerView.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    // The user asked for this track directly.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    // Returns before clearing autoPlayPending, which is already false here.
                    return;
                }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the LIST_INDEX row saved by savePlaybackState, or row 0 when none was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int firstIndex = settings.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstIndex);
            }
        }
    }

    /**
     * Reconnects the screen to the service. The service instance comes from the binder's
     * serviceRef, the controls are synced and a paused service resumes blinking. Then the
     * playlists meet: a non-empty service list for the same playlist replaces ours so both share
     * one object; an empty or null service list receives ours; a different non-empty list is left
     * playing. Auto-play requests run last.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist sourcePlaylist = audioService.getPlaylist();
                if (sourcePlaylist != null && sourcePlaylist.size() != 0)
                {
                    // The service has a playlist; use it if it matches ours.
                    if (playlist.isSamePlaylist(sourcePlaylist))
                    {
                        // Adopting the service's object keeps selection and state shared; the
                        // adapter is pointed at it too.
                        playlist = sourcePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(sourcePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist, so pass it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0)
                {
                    // The user asked for this track directly.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last value, and playTrack
            // binds again while this flag is false.
            serviceBound = false;
        }
    };

    /**
     * Keeps the cache service once bound; preload is called with the shared file name before
     * switchTo selects this screen's own cache file, and cache menu actions use this instance
     * directly once it is set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252343_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the bound flag and cacheLoader; audioCacheService keeps its last value.
            cacheBound = false;
            cacheLoader = null;
        }
    };

}
