/*
 * Shows one playlist of radio tracks, plays them through a bound AudioService, and mirrors the
 * service's playback state in the play, pause and stop buttons, the seek bar, the time view and
 * the list rows. The playlist is either built at once from resource arrays or loaded, expanded and
 * saved by the Radio252377_PlaylistManager service, which answers with local broadcasts;
 * PlaylistManagerReceiver then takes the shared playlist, hands it to the service and redraws the
 * list. onStart binds the service and registers the receivers, and onStop releases them, so
 * broadcasts are only handled between those two calls. Per-track context actions (track info,
 * ringtone, notification or alarm sound, share, cache download, delete and playback) carry the
 * track index as the menu item id and the action as the group id. Permission steps keep a pending
 * request code and track index across dialogs and system callbacks until the action completes or
 * is abandoned.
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
 * Handles the control buttons through onClick and list taps and long-presses through the
 * PlaylistAdapter listener interfaces; refreshPlaylistView passes this activity to the adapter in
 * all three roles.
 */
public class Radio252377 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The same file name goes into the LOAD, EXPAND and SAVE intents and into the pending load
     * intent built for cached playback, so all of them read and write one saved playlist.
     */
    private final static String PLAYLIST_FILENAME = "Radio252377_playlist.json";

    /**
     * getEventName joins these two names: "Radio".toLowerCase() is "radio", plus '_' and "event",
     * which gives "radio_event".
     */
    private static final String EVENT_NAME = "event";
    private static final String ACTIVITY_NAME = "Radio";

    /**
     * These three request codes also choose the ringtone kind: onRequestPermissionsResult maps 1,
     * 2 and 3 back to the RingtoneManager ringtone, notification and alarm types.
     * REQUEST_WRITE_SETTINGS goes to startActivityForResult instead, so its value must stay clear
     * of them.
     */
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids of managed dialogs built in onCreateDialog and filled in onPrepareDialog; removeDialog
     * drops the instance so the next showDialog builds it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the accent colour has not been read yet; onCreate fills it from AppInfo, and the
     * share fallbacks pass it to AppInfo.getAppName.
     */
    int defaultAccentColor = -1;

    /**
     * -1 in both fields means no ringtone request is pending. They are set together and cleared
     * together whenever the request completes, is cancelled or is denied.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    
    /**
     * Text shown in the track info dialog. These fields outlive the dialog so onSaveInstanceState
     * can store them and the dialog can be filled again after recreation; showingTrackInfo is true
     * from showDialog until OK or cancel.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * pendingItem is the track whose info is being fetched and pendingTask the fetch in progress;
     * both are cleared when a result or error arrives, and the task is cancelled on destroy or
     * when the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Uri of a live stream whose stats fetch failed with an IO or parse error; isNewMetadata
     * rejects it so later requests skip the network. volatile makes a write from one thread
     * visible to reads on others.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * playlistExpandable is true when the playlist goes through the PlaylistManager (load, expand,
     * save) rather than being built directly from resources; onRestart and onStop depend on it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * the next onPause.
     */
    private boolean configChanging;

    /**
     * refreshItem is the options item whose expanded action view serves as a progress indicator.
     * progressPending remembers a show request made before the menu existed, and needRefresh
     * decides whether the item is kept in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean needRefresh;

    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheListener;
    /**
     * serviceBinding is raised before bindService so onStart does not bind twice while a
     * connection is still on its way; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Each receiver field is null while unregistered. onStart registers only when the field is
     * null and onStop unregisters and nulls it, which keeps registrations and unregistrations
     * paired.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Overwritten in onStart with the player type from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The views are looked up lazily and cached; onStop nulls titleView and seekBar so they are
     * found again after the activity returns. statusText keeps the last title passed to
     * setTrackTitle and is stored in the saved state.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private String statusText;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * A single Toast is reused, so a new message replaces the one showing instead of queueing
     * after it.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Defaults until applyThemeColors sets the text colour and the highlight colour derived from
     * it.
     */
    private int textColor = 0xdfffffff;
    private int highlightColor = 0xdfffffff;

    /**
     * Each flag gates both adding the matching context menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private boolean blinkVisible = false;
    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity; the
     * track info callbacks post through it to show and remove dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * displayRotation is read in onCreate. autoPlayTrack comes from the "AutoPlayTrack" extra on a
     * fresh start; -1 means none, and it is reset to -1 once used.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder holds a reference to the service; the code that follows checks
            // audioService for null before each use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before the playlist is reconciled so the time and buttons show
            // the service's state as soon as the connection exists.
            updatePlaybackUi();

            // A service already paused on this playlist starts the time view blinking, as a Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // With no playlist in the service, this activity's playlist is handed over; with the
            // same playlist already there, the activity adopts the service's instance so the
            // current index and state are shared, and the adapter is pointed at it.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Pending autoplay is consumed here, once the service exists. An explicit track
                // index wins over autoPlayFirst, and both are cleared so a later reconnect does
                // not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // preload runs before switchTo, both on the bound cache service.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252377_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache listener is dropped along with the connection.
            cacheListener = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time view from the service position and posts itself again after
     * 1000 ms only while the service is playing, so the loop stops on its own when playback stops
     * or pauses. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    // The runnable is re-posted on whichever view is present, the seek bar or the
                    // time view.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one track. Example: title "Song", empty album, artist "Band", year
     * "1999" gives "Song (Band, 1999)"; a remote item then gets a space and its uri appended. With
     * no title, the uri alone is used.
     */
    private String nowPlayingText(AudioItem audioItem) {

        String nowPlaying = "";
        
        if (audioItem != null) {
            
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {

                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;

                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                // The parenthesised part lists album, artist and year in that order, separated by
                // ", ", and only the non-empty ones are included.
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasArtist) {
                            trackTitle += ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else {
                        if (hasYear) {
                            trackTitle += trackYear;
                        }
                    }
                    trackTitle += ")";
                }

                nowPlaying = trackTitle;

                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }

            } else {
                String trackUrl = audioItem.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        // The text, even an empty one, always goes through the listening_to format string.
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * type is one of the three PERMISSION_REQUEST_WRITE_STORAGE_* codes and also selects the
     * ringtone kind; trackIndex is the track index. With the permission already held, the ringtone is
     * set at once and the pending pair is cleared. Otherwise the pair is kept for
     * onRequestPermissionsResult or for the rationale dialog.
     */
    private void requestStoragePermissionAndSet(int type, final int trackIndex) {

        // The pair is stored before the permission check because the rationale dialog's OK button
        // reads pendingRequestCode later instead of capturing type.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog comes first when the platform says one should be shown; OK then
            // makes the real request and any other button clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio252377.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio252377.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, confirmListener, cancelListener);
            } else {
                // The type itself is the request code, so onRequestPermissionsResult can tell
                // which ringtone kind was asked for.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is already held, so the ringtone is set at once; an unknown type sets
            // nothing, but the pending pair is still cleared.
            switch (type) {
                case PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_WRITE_STORAGE_ALARM: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file; the result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes a maximum age of 0 or
     * 86400000 ms (24 hours).
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.action.LOAD", null, this, Radio252377_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the track info fields for a live stream from its stream stats and shows the dialog.
     * The pending fetch is cleared first, and the dialog work is posted to uiHandler.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamStats stats) {

        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String trackTitle;
                    String trackStats;
                    // StreamStats.empty() is compared by reference, so only that shared instance
                    // or null counts as no stats.
                    if (stats != null && stats != StreamStats.empty()) {
                        String sep = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title with a blank line
                        // between them, for example title, separator, separator, then song.
                        if (stats.getSongTitle().length() > 0) {
                            trackTitle = audioItem.title + sep + sep + stats.getSongTitle();
                        } else {
                            trackTitle = audioItem.title;
                        }
                        // A non-zero status selects the online text and zero the offline text;
                        // listener, peak, maximum and bitrate lines follow, one per separator.
                        String status = getString((stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackStats = status;
                        trackStats += sep + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        trackStats += sep + getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        trackStats += sep + getString(R.string.metadata_max_listeners, stats.maxListeners);
                        trackStats += sep + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackTitle = audioItem.title;
                        trackStats = "";
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = trackStats;

                    // Stream stats carry no album, artist or year, so those dialog sections are
                    // hidden by onPrepareDialog.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewMetadata(audioItem.uri);
                }
            });
        }
    }

    /**
     * Below Android M there is no per-app write-settings permission, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * With no TelephonyManager the device is assumed to have telephony; PHONE_TYPE_NONE reports a
     * device without a phone radio.
     */
    private boolean hasTelephony() {
        boolean hasAny = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasAny = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasAny;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending pair, then asks for confirmation before opening the system write-settings
     * screen for this package; onActivityResult picks the flow up again with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {

        pendingRequestCode = type;
        pendingTrackIndex = track;

        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, confirmListener, cancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog without a button runs the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Radio252377.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. A request to show the playing state is downgraded
     * to not playing when the service is on another playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {

        if (playing) {
            playing = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null url counts as not new, as does the uri last recorded in lastBadHtml.
     */
    private boolean isNewMetadata(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 takes the toolbar theme's control colour for text. If there is no toolbar theme, the
     * previous textColor stays. Any other colour is used as the text colour directly.
     */
    private void applyThemeColors(int color) {

        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        // The highlight starts as the text colour and becomes the toolbar theme's accent only when
        // a toolbar theme exists.
        highlightColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        // SRC_IN tints the play, pause and stop icons with the text colour while keeping their
        // shapes.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, a track that is
     * not a live stream, and telephony for the ringtone type only; each failure shows a toast. The
     * work itself is sent to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneMode) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneMode)), Toast.LENGTH_LONG).show();
                    } else {

                        boolean allowSet = true;
                        if (!hasTelephony() && ringtoneMode == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            allowSet = false;
                        }
                        if (allowSet) {
                            // The item, the playlist folder and the RingtoneManager type go in as
                            // extras; the service reports back with a RINGTONE_SET or ERROR
                            // broadcast.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneMode);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneMode)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view on first use and ignores the call if the layout has none.
     */
    private void setCurrentTime(String s) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the track position as its item id and the action as its group id (6 info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is only offered when the item exists; otherwise a generic header is
                // used.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (ringtoneAllowed && hasTelephony()) {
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
    }

    private void playTrack(int position) {

        // The playlist cursor moves even when the adapter or service is missing, so the list
        // reflects the selection.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Relies on recyclerView having been set in onCreate; the item is read through the adapter
        // at the same position.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(position);
        }

        // The service gets this playlist and a play intent carrying the track index.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Clearing titleView makes updatePlaybackUi look the view up again and set the now
            // playing title.
            titleView = null;
            if (!serviceBound) {
                // Binding to the service starts it
                serviceBinding = true;
                // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then runs the
                // UI refresh.
                bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {

        // statusText is kept even when the view is missing, so it can be saved and restored.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toast messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static String getEventName() {
        return ACTIVITY_NAME.toLowerCase() + '_' + EVENT_NAME;
    }

    /**
     * Describes the playlist through a PlaylistExpander, puts it in the manager's shared slot and
     * sends the resource array ids; the manager expands and saves it and answers with
     * PLAYLIST_EXPANDED or ERROR. The refresh progress shows meanwhile.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252377_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252377/radio_playlist_37";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // The current shuffle mode is carried over; repeat starts OFF here, and the loaded
        // broadcast copies the activity's repeat mode afterwards.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio252377_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252377_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252377_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252377_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252377_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, restores the
     * scroll position and then handles any pending autoplay.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252377));
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Autoplay only starts when the service is stopped, or paused on a different playlist.
        // Example: autoPlayTrack 2 with the service paused on this playlist starts nothing, yet
        // autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean serviceIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !serviceIsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean serviceIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !serviceIsCurrent)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns before the autoPlayFirst reset below.
                return;
            }

            autoPlayFirst = false;

        }
    }

    /**
     * App-wide preferences file that stores REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The shuffle mode comes from the activity's playlist first, then from the service, and
     * SEQUENTIAL is the fallback.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Reads the activity-private preferences written by saveListState; with no saved value the
     * list scrolls to row 0.
     */
    private void restoreScrollPosition() {

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs != null) {

            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {

        if (layoutManager == null)
            return;

        // No fully visible row, reported as NO_POSITION, is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {

                ed.putInt("listIndex", listIndex);

                // The player state name and current index are saved along with the scroll row.
                if (playlist != null) {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously before returning.
                ed.commit();
            }
        }
    }

    /**
     * True only when a service exists, a playlist exists and isSamePlaylist matches it with the
     * service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A cache entry counts as present only when the cache service is bound, the name is non-empty
     * and the file exists under the cache path.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Carries the service's current track position over to a freshly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds this activity's current playlist object, no index mapping
                // is needed. Otherwise a service on an unrelated playlist is left untouched and
                // the method returns.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise the item is found in the new playlist by identity and then
                    // by uri. Example: index 4 no longer matching, item found at 2, so index 2 is
                    // used.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not valid, such as -1, leaves the new playlist's cursor
                    // where it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state before the service is given
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the PlaylistManager broadcasts that report loading, expanding and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist; a service with no playlist also counts as current.
                boolean serviceIsCurrent = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = (Radio252377.this.playlist != null && Radio252377.this.playlist.repeatMode != null) ? Radio252377.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // The manager passes the playlist through a static shared slot, not through the
                // intent.
                Playlist playlist = Radio252377_PlaylistManager.getSharedPlaylist();

                if (playlist != null) {
                    Radio252377.this.playlist = playlist;
                    // A freshly loaded playlist keeps the current repeat mode and takes its
                    // shuffle mode from getPlaylistMode.
                    Radio252377.this.playlist.repeatMode = repeatMode;
                    Radio252377.this.playlist.shuffleMode = playlistMode;

                    // The order matters: sync the service and its index first, redraw the list,
                    // save the file, then give the playlist to a current service and refresh the
                    // controls.
                    syncServicePlaylist(Radio252377.this.playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (serviceIsCurrent) {
                        audioService.setPlaylist(Radio252377.this.playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // A service paused on this playlist restarts the blinking time view.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved playlist exists, so it is expanded from the resource arrays instead.
                Radio252377.this.requestPlaylistExpand();

            } else if ("com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as the loaded case, except the playlist is not saved here, because
                // the expand request asks the manager to save after expanding.
                boolean serviceIsCurrent = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = (Radio252377.this.playlist != null && Radio252377.this.playlist.repeatMode != null) ? Radio252377.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist playlist = Radio252377_PlaylistManager.getSharedPlaylist();

                if (playlist != null) {
                    Radio252377.this.playlist = playlist;
                    Radio252377.this.playlist.repeatMode = repeatMode;
                    Radio252377.this.playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(Radio252377.this.playlist);
                    refreshPlaylistView();
                    if (serviceIsCurrent) {
                        audioService.setPlaylist(Radio252377.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress is collapsed even if the shared playlist came back null.
                hideRefreshAction();

            } else if ("com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status name must match a PlaylistStatus constant, since valueOf throws
                // otherwise; only ERROR_EXPANDING acts, by collapsing the refresh progress.
                String statusString = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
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

    /**
     * Applies AudioService broadcasts to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored while the service is playing a different playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant for valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the progress to 0:00.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    // Playing refreshes the whole playback UI, which also restarts the progress
                    // loop.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Stopped resets progress and buttons; the title is blanked unless it already
                    // shows the no_track text.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    // Paused shows the play button and blinks the time view.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can show its own play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek position is applied to the seek bar when present and always to the time
                // view.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, other text
                // is replaced by an empty title unless the title currently shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {

                // An error message from the service replaces the title; a null message is ignored.
                String errorString = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");

                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Reconciles the cache entry of each playlist track with the files on disk and with the
     * service's playback state, and redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services through it.
         */
        Radio252377 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist playlist = activity.playlist;
            boolean cacheChanged = false;

            // With no playlist or no bound cache service nothing is checked and the result is
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean serviceIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // serviceIsCurrent gates every later use of the loaded-track test, so on
                    // another playlist no row is treated as playing.
                    AudioItem serviceTrack = ((serviceIsCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {

                            String trackUrl = audioItem.uri;
                            boolean serviceLoaded = audioItem.isSameAs(serviceTrack);

                            if (activity.audioCacheService.hasEntry(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);

                                // A track flagged as cached whose file is gone, or with caching
                                // off, loses the flag. A DOWNLOADED track without the flag gets it
                                // back if the file exists, and is otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(trackUrl, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                // Queued tracks are downloaded again when auto-download is on,
                                // unless they are not downloadable or are live streams.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!serviceIsCurrent || !serviceLoaded)) {
                                    // A row still marked PLAYING or STREAMING that the service is
                                    // not playing from this playlist is set to STOPPED.
                                    activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The loaded track gets STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves its entry unchanged.
                            if (serviceIsCurrent && serviceLoaded) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setState(trackUrl, cacheState);
                                cacheChanged = true;
                            }
                        }
                    }

                } else {
                    // Without the audio service only the file checks run, with the same outcomes
                    // as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {

                            String trackUrl = audioItem.uri;

                            if (activity.audioCacheService.hasEntry(trackUrl)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);

                                // Kept as cached only while caching is on and the file exists;
                                // otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(trackUrl, false);
                                } else {
                                    // Only DOWNLOADED entries without the cached flag need
                                    // checking; the rest are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // file exists, but marked as deleted
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed here; a cancelled task or an unchanged
            // cache leaves the list alone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and sends a play intent with the playlist's
            // current index, or 0 with no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    startIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {

                // With the service on this playlist, previous and next are sent to it; otherwise
                // only the playlist cursor moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {

                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // SEQUENTIAL switches to SHUFFLE and any other mode switches to SEQUENTIAL, each
                // with a confirming toast.
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; no playlist counts as
                // OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {

                // The result code is not used; write permission is checked again directly, and if
                // granted the pending ringtone request continues into the storage permission step.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The permission result carries only the request code, so the track index comes from
     * pendingTrackIndex. An empty grantResults array means the request was interrupted, and it is
     * treated as not granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WRITE_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, including ones passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores it under REPEAT_MODE; a
     * null or empty info shows no toast, as on the menu path.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String info) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * Sets the shuffle mode on both the activity's playlist and the service's playlist, which may
     * be the same object, and stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String info) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_NAME;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252377_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    public void onPause() {
        super.onPause();

        // The scroll row and current track are written when the activity leaves the foreground.
        saveListState();

        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists refresh on return: an EXPANDED status expands again, SAVED
        // reloads with a 24-hour maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252377_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change so code running before the next onPause can tell it apart
        // from a real exit.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All receivers use this local broadcast manager, registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252377_activity_title);

        // The stub is replaced by the radio control layout; NO_ID keeps the inflated root's own
        // id, so it can still be found as music_controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play, pause and stop buttons all route to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code calls recyclerView without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        if (defaultAccentColor == -1) {
            defaultAccentColor = AppInfo.getAccentColor(this);
        }

        // Restores the track info dialog content, the last bad stream uri, the title and the
        // refresh flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was running; the restored progress dialog starts
            // it again in onPrepareDialog.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // Autoplay is taken from the intent only on a fresh start, not after recreation.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is not already loading, an expandable playlist is loaded, with a
        // maximum age of 0 if a track info dialog is showing or pending and 24 hours otherwise; a
        // fixed playlist is built at once from resources.
        if (!Radio252377_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252377_track_types, R.array.Radio252377_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252377/radio_playlist_37";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio252377_track_files,
                        R.array.Radio252377_track_titles,
                        R.array.Radio252377_track_descriptions,
                        R.array.Radio252377_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running: the flags are only set on a fresh start, and the refresh
            // progress shows while expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252377_track_types, R.array.Radio252377_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio252377_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is read from the default display.
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar-theme colours in applyThemeColors until the toolbar swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its callbacks do not touch this activity after
        // destruction.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound with a START intent carrying player type 3, once per start;
        // onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Service broadcasts for state, title, position, track changes and errors are registered
        // here and unregistered in onStop.
        if (audioReceiver == null) {

            IntentFilter ui_filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            ui_filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ui_filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            ui_filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            ui_filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            ui_filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, ui_filter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter ui_filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            ui_filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            ui_filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ui_filter);
            }
        }

        // Playlist manager broadcasts for loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {

            IntentFilter ui_filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ui_filter.addAction("com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ui_filter.addAction("com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ui_filter.addAction("com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ui_filter.addAction("com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.broadcast.ERROR");
            ui_filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, ui_filter);
            }
        }

        // Shows the service's state right away if it is already connected.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves a manager-backed playlist unless the manager is already saving one.
        if (playlistExpandable && !Radio252377_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        // Unbinding also clears serviceBinding so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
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
        // The progress loop is removed from the time view, and the cached views are forgotten so
        // they are looked up again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * If the menu does not exist yet, progressPending is set and onCreateOptionsMenu expands the
     * item later.
     */
    private void showRefreshAction() {
        boolean bPending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            bPending = false;
        }
        progressPending = bPending;
    }

    private void hideRefreshAction() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * Does nothing unless the service is playing this playlist; then it sets the title, the time,
     * the progress loop and the buttons from the service.
     */
    private void updatePlaybackUi() {

        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasCurrentTrack()) {

                // The title is only set when titleView is null, which playTrack and onStop
                // arrange.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();

                if (currentTime != -1) {
                    setCurrentTime(TimeFormatter.format(currentTime));
                } else {
                    setCurrentTime("0:00");
                }

                // Any queued progress runnable is removed before posting, so only one update loop
                // runs.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev542436.app514676.Radio252377.PlaylistManager.action.SAVE", null, this, Radio252377_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist goes through the manager's static shared slot before the SAVE intent
        // starts.
        Radio252377_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A swatch of -1 keeps the controls' default background, but the text colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Built once per id until removeDialog; OK and cancel both clear showingTrackInfo.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Radio252377.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Radio252377.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Indeterminate progress shown while track info is fetched; cancelling it cancels the
            // running task and discards the dialog so the next request builds it again.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                dialog = gettingInfoDialog;
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);

                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;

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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO:

                // Fills only while showingTrackInfo is set. Each of the five sections shows its
                // heading, line and text when its field is non-empty and hides all three
                // otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                        if (titleView != null) {
                            String titleText = "";
                            // An empty title is replaced by the track_has_no_title text.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText = trackInfoTitle;
                            } else {
                                titleText = getString(R.string.track_has_no_title);
                            }
                            titleView.setText(titleText);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.VISIBLE);
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.GONE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.GONE);
                            if (artistView != null)
                                artistView.setVisibility(View.GONE);
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.VISIBLE);
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.GONE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.GONE);
                            if (albumView != null)
                                albumView.setVisibility(View.GONE);
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.VISIBLE);
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.GONE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.GONE);
                            if (yearView != null)
                                yearView.setVisibility(View.GONE);
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastView != null)
                                shoutcastView.setVisibility(View.GONE);
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                // The saved scroll offset is applied after layout by posting to
                                // the scroll view.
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
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.GONE);
                            if (descriptionView != null)
                                descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Runs every time the progress dialog is shown and starts the fetch for pendingItem.
            // Live streams use StreamInfoTask, assets use AssetInfoTask, and anything else uses
            // StreamInfoTask. Each listener ends by removing this dialog and showing
            // DIALOG_TRACK_INFO.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream that failed before skips the network and shows empty stats.
                        if (isNewMetadata(audioItem.uri)) {
                            pendingItem = audioItem;

                            StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {
                                @Override
                                public void onStreamStats(StreamStats stats) {
                                    showTrackInfo(audioItem, stats);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Only IO and parse errors mark the uri as bad; other error
                                    // codes can be retried.
                                    if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
                                        lastBadHtml = uri;
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Radio252377.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            };

                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            // StreamStats.empty() gives only the title and description in the
                            // dialog.
                            showTrackInfo(audioItem, StreamStats.empty());
                        }
                    } else {
                        pendingItem = audioItem;

                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null result yields empty fields; an empty title falls back to
                                // the item's own title.
                                String title = info != null ? info.title : "", album = info != null ? info.album : "";
                                String artist = info != null ? info.artist : "", year = info != null ? info.year : "";
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;

                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                // Asset paths are prefixed with the playlist folder when one is
                                // set, for example folder "radio" and uri "a.mp3" give
                                // "radio/a.mp3".
                                String trackFile = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    trackFile = folder + "/" + trackFile;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            trackInfoTitle = audioItem.title;
                                            trackInfoAlbum = audioItem.album;
                                            trackInfoArtist = audioItem.artist;
                                            trackInfoYear = audioItem.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, such as after a restore without one, the progress
                    // dialog is just removed.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with a share icon, or removed entirely when
        // hidden.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for manager-backed playlists; a progress request made
        // before the menu existed is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share: {

                String info = "";

                // Share text comes from the service's current track when it has one, skipping the
                // no_track text and adding the uri for remote items; otherwise the playlist's
                // current item is used, and finally the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (info.length() > 0)
                                info += " ";
                            info += audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            info = nowPlayingText(audioItem);
                        }
                    }
                }

                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, info);

                startActivity(shareIntent);

                handled = true;
                break;
            }

            // The scroll row is saved before the playlist is expanded again from resources.
            case R.id.refresh:
                saveListState();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The repeat items only count as handled when a playlist exists.
            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the track index set in onCreateItemContextMenu; -1 goes to super.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Group 6 stores the track as pendingItem and shows the progress dialog, whose prepare
            // step starts the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case 1: {
                if (ringtoneAllowed) {
                    // Groups 1 to 3 first need write-settings permission; once it is held, the
                    // storage permission step sets the sound.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE, trackIndex);
                    }
                }
                break;
            }

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION, trackIndex);
                    }
                }
                break;
            }

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(PERMISSION_REQUEST_WRITE_STORAGE_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_STORAGE_ALARM, trackIndex);
                    }
                }
                break;
            }

            case 4: {
                if (shareAllowed) {

                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String nowText = nowPlayingText(track);
                            // The share text falls back to the app name when it is empty.
                            if (nowText.length() == 0) {
                                nowText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowText);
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

            // Group 11 downloads the track and plays it once cached, through a PendingIntent to
            // AudioService that also carries a pending playlist load intent; without a bound cache
            // service the request goes to AudioCacheService as an intent.
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Separate request codes keep the play and load PendingIntents distinct
                        // from each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252377_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", trackTitle);
                        }
                        Intent loadPlaylistIntent = Radio252377_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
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

            // Group 12 downloads a downloadable, non-live track without playing it.
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            // Group 13 cancels a download, and only when the cache service is bound.
            case 13: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the track.
            case 14:
            case 15: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                if (audioService == null || playlist == null) {
                    break;
                }
                // Groups 16 and 17 pause or stop only when the service is on this playlist and
                // this track is current.
                boolean serviceIsCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                if (serviceIsCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case 17: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean serviceIsCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                if (serviceIsCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Group 18 stops playback if this track is current and resets its cached size to 0,
            // then redraws the rows.
            case 18: {
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean serviceIsCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                boolean update = false;
                if (serviceIsCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                    }
                    update = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                        update = true;
                    }
                }
                if (update) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;
            }

            // Group 19 deletes the cached copy, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: {
                if (playlist != null) {

                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.delete(track.uri);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Any group handled above consumes the selection.
        return true;
    }

}
