/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play/pause/stop/prev/next controls and a
 * long-press menu. Playback itself is handed to a bound AudioService, through startService intents
 * that carry that service's own action strings. The playlist is either built from resource arrays
 * in onCreate or loaded, expanded and saved through Radio252364_PlaylistManager intents. Those
 * results come back as local broadcasts, which replace the playlist field, push it to the service
 * and rebuild the list. Service state, position and now-playing broadcasts drive the buttons, the
 * time text and its blinking. onStart binds and registers the receivers, and onStop undoes both.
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
 * Radio activity that shows the playlist and plays its tracks through the AudioService.
 */
public class Radio252364 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Constants
    private static boolean debugMode = true;

    // static
    private static ParentChecker activityHelper = new ParentChecker();

    // Variables
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created while the activity object is built, so it belongs to the main thread. showTrackInfo
     * and the asset-error and missing-item paths post their dialog changes through it, so those
     * changes run on that thread after the current call has returned.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private TrackInfoLoader cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarTextColor = 0xDFFFFFFF;
    private int secondaryTextColor = 0xDFFFFFFF;
    private int toolbarColor;
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private MenuItem refreshItem;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it, onPrepareDialog
     * reapplies it after layout, and showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog's sections. applyTrackInfo fills them, and they are saved
     * and restored with the instance state. A null or empty value hides that section's heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * -1 means unset, and onCreate then fills it from AppInfo.getAccentColor. It is passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;
    /**
     * serviceBound turns true in onServiceConnected, and serviceBinding is set as soon as
     * bindService is issued. Together they stop onStart from binding a second time while a bind is
     * done or pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification and alarm entries twice: once when the context
     * menu is built and again when an entry is chosen. The ringtone entry also needs
     * hasTelephony() to report true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the share entry of the row menu. shareMenuEnabled decides whether the
     * options menu keeps its share action.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the blinker applies next to the time view; it flips on every tick.
     */
    private boolean timerVisible = false;
    /**
     * autoPlayTrack holds an index taken from the launch intent's AutoPlayTrack extra, with -1
     * meaning none. autoPlayPending asks for track 0 instead. Whichever of onServiceConnected or
     * refreshList runs first with both a playlist and a service consumes and clears them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index. They are held across the
     * write-settings screen, the rationale dialog and the runtime permission prompt. -1 in both
     * means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
     * replays the progress display. The flag is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * True for an expandable playlist. It decides whether the options menu keeps the refresh item.
     */
    private boolean needRefresh;
    private boolean retainingInstance;
    /**
     * True while the track info dialog (id 2) is up. Its OK and cancel handlers clear it, and
     * onSaveInstanceState saves it.
     */
    boolean trackInfoShowing;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) shows. A non-null
     * value in saved state tells onCreate that a fetch was under way.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * URI of the last stream whose info fetch failed with an IO or parse error.
     * isDifferentFromLast compares against it so that stream is not fetched again. It is volatile
     * because the stream info task's error callback writes it.
     */
    volatile String lastBadHtml;
    private AudioService audioService;
    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Gets the service object from the ServiceBinder's serviceRef. The null checks below
            // allow for get() yielding null.
            Radio252364.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio252364.this.serviceBound = true;
            isTimeDisplayEnabled();
            updatePlaybackUi();
            // Reconnecting to a paused session of this same playlist starts the time blink, the
            // same as a Paused broadcast does.
            if (Radio252364.this.audioService != null && isPlayingThisPlaylist()
                    && Radio252364.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty playlist that isSamePlaylist matches, the
            // activity takes the service's object. Both then share one current index and player
            // state. A non-empty but different service playlist is left alone. An empty or missing
            // one is replaced with the activity's playlist.
            if (Radio252364.this.playlist != null && Radio252364.this.audioService != null) {
                Playlist servicePlaylist = Radio252364.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio252364.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's instance of the same playlist
                        Radio252364.this.playlist = servicePlaylist;
                        Radio252364.this.audioService.playerType = 3;
                        Radio252364.this.audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio252364.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio252364.this.audioService.setPlaylist(Radio252364.this.playlist);
                    Radio252364.this.audioService.playerType = 3;
                    Radio252364.this.audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // An explicit AutoPlayTrack index wins over autoPlayPending. The return skips the
                // track-0 branch. Both values are cleared so a later refreshList does not start
                // playback a second time.
                if (Radio252364.this.autoPlayTrack >= 0) {
                    playTrackAt(Radio252364.this.autoPlayTrack);
                    Radio252364.this.autoPlayTrack = -1;
                    Radio252364.this.autoPlayPending = false;
                    return;
                }
                if (Radio252364.this.autoPlayPending) {
                    playTrackAt(0);
                    Radio252364.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy nulls it, so null checks elsewhere still pass.
            Radio252364.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Stores the cache service and marks it bound. It then preloads the shared audio cache
            // file before switching the service to this screen's own cache file.
            Radio252364.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio252364.this.cacheBound = true;
            Radio252364.this.audioCacheService.preload("audio_cache.dat");
            Radio252364.this.audioCacheService.switchTo("Radio252364_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio252364.this.cacheBound = false;
            // The cache session is dropped together with the binding, so a later connection starts
            // without it.
            Radio252364.this.cacheSession = null;
            isCacheEnabled();
        }
    };

    // Toggles the visibility of the current time view while blinking
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick swaps visibility. With timerVisible false the view is hidden and the flag
            // set to true, so the next tick shows it again. Nothing happens while the time view
            // has not been found.
            if (Radio252364.this.currentTimeView != null) {
                if (Radio252364.this.timerVisible) {
                    Radio252364.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio252364.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio252364.this.timerVisible = !Radio252364.this.timerVisible;
            }
        }
    });

    // Updates the progress display once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position and reschedules itself one second later, but only while
            // the service reports playing. Pausing or stopping therefore ends the loop by itself.
            // The loop is posted on the seek bar when there is one, otherwise on the time view.
            if (Radio252364.this.audioService != null) {
                if (Radio252364.this.seekBar != null) {
                    int position = Radio252364.this.audioService.getPosition();
                    // -1 means the service has no position; the time text then shows 0:00.
                    if (position != -1) {
                        Radio252364.this.seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        Radio252364.this.seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (Radio252364.this.audioService.isPlaying()) {
                        Radio252364.this.seekBar.postDelayed(Radio252364.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isTimeDisplayEnabled();
                int position = Radio252364.this.audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(formatTime(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (Radio252364.this.audioService.isPlaying()) {
                    Radio252364.this.currentTimeView.postDelayed(Radio252364.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Negative indices, such as a row without a valid adapter position, are ignored. Any other
     * index goes to playTrackAt.
     */
    @Override
    public void onItemClick(final int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. The group id names the action and the item id carries
     * the track index, and onContextItemSelected reads both back. Example: sharing track 5 adds an
     * item with group 4 and id 5. A row whose item is null gets the generic title and no
     * track-info entry.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds share text. With a title, it appends the non-empty artist, album and year in
     * parentheses, joined by commas. Example: title Song, artist A, no album, year 1999 gives
     * "Song (A, 1999)". A remote item adds a space and its uri. Without a title the uri alone is
     * used, and a null item gives an empty string. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String trackTitle = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artistName = item.artist;
            String albumName = item.album;
            String yearName = item.year;
            boolean hasArtist = (artistName != null && artistName.length() > 0);
            boolean hasAlbum = (albumName != null && albumName.length() > 0);
            boolean hasYear = (yearName != null && yearName.length() > 0);
            trackTitle = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                trackTitle += " (";
                if (hasArtist) {
                    trackTitle += artistName;
                    if (hasAlbum) {
                        trackTitle += ", " + albumName;
                    }
                    if (hasYear) {
                        trackTitle += ", " + yearName;
                    }
                } else if (hasAlbum) {
                    trackTitle += albumName;
                    if (hasYear) {
                        trackTitle += ", " + yearName;
                    }
                } else if (hasYear) {
                    trackTitle += yearName;
                }
                trackTitle += ")";
            }
            if (item.isRemote()) {
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += item.uri;
            }
        } else if (item != null) {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                trackTitle = item.uri;
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * requestCode 1, 2 or 3 picks ringtone, notification or alarm, and maps to ringtone types 1, 2
     * and 4. The second argument is a track index, and it is stored in pendingTrackIndex until a
     * permission result arrives.
     */
    private void checkPermissionAndSetRingtone(final int requestCode, final int trackIndex) {
        // Both values are stored before the check. The rationale dialog, the permission callback
        // and onActivityResult read them later.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is already granted, so the sound is set at once and the pending pair is
        // cleared. A requestCode outside 1 to 3 sets nothing.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio252364.this,
                                            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            permissionRequestCode);
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
        } else {
            // No rationale is due, so the system prompt is shown directly. Its result comes back
            // under requestCode.
            ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
        }
    }

    /**
     * Used when Settings.System.canWrite is false. It stores the pending pair and offers to open
     * the system write-settings screen for this package, with request code 50. onActivityResult
     * then continues at checkPermissionAndSetRingtone, so the two permissions are handled one
     * after the other.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). Dismissing the dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Runs its checks in this order: external storage mounted, a playlist present, a valid index
     * with an item, a track that is not a live stream, and telephony when a ringtone is wanted.
     * The first failed check shows a toast and stops. If all pass, SetRingtoneService is started
     * with the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display strings used in toasts. Any other value
     * throws IllegalArgumentException. setRingtone, its only caller, is only ever handed one of
     * those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * Dispatches on the group id, using the item id as the track index. An id of -1 and unlisted
     * groups go to the superclass. Every listed group returns true, even when its guard stops the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent i;
        PendingIntent onComplete;
        int requestCode;

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // Writing system sounds needs write-settings access first. Without it, the
                    // flow detours through the system screen and comes back through
                    // onActivityResult before the storage permission is checked.
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    String nowPlaying = "";
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            nowPlaying = buildNowPlayingText(selectedItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // The item is parked in pendingItem before dialog 3 is shown.
                        // onPrepareDialog for that id reads pendingItem to start the fetch, so
                        // this order is required.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause (16) and stop (17) act only when the service plays this playlist and the
                // row is its current track. Autoplay is switched off first, then the command goes
                // out as an intent with the service's own action string.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case 18:
                // Group 18 stops the service if the row is the current track. If a cache service
                // is bound, it also records size 0 for the row's uri. Rows are redrawn only when
                // one of those happened.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    // Only downloadable items that are not live streams qualify. Without a bound
                    // cache service the request goes through a DOWNLOAD intent with autoplay off;
                    // otherwise the bound service is called directly.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            i = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selectedItem.uri);
                            i.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            audioCacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Group 11 downloads and then plays. The play intent carries the track
                        // index, player type 3, playlist id, the manager's action prefix, the
                        // title, and a PendingIntent that loads the playlist file. Each
                        // PendingIntent gets a new RequestCodes.next() value, so separate requests
                        // stay distinct PendingIntents instead of matching one another.
                        requestCode = RequestCodes.next();
                        // Create the intent to play this item
                        Playlist selectedPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (selectedPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", selectedPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252364_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio252364_PlaylistManager.createLoadIntent(this, "Radio252364_playlist.json");
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // onComplete reaches the cache service in one of two ways: as the last
                        // argument of startDownload, or as the AUTOPLAY_INTENT extra of a DOWNLOAD
                        // intent with autoplay on. A null PendingIntent shows an error toast
                        // instead.
                        onComplete = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (onComplete != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, onComplete);
                            } else {
                                i = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selectedItem.uri);
                                i.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT",
                                        onComplete);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Group 19 deletes the cached file for the row's uri: by intent when no
                        // cache service is bound, by a direct call otherwise. Group 13 cancels a
                        // download and needs a bound service.
                        if (audioCacheService == null) {
                            i = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selectedItem.uri);
                            startService(i);
                        } else {
                            audioCacheService.delete(selectedItem.uri);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Cancels any running info task with interruption, then drops the pending item and the service
     * reference before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }


    /**
     * Sets up the controls and the list, restores dialog and menu state, and reads an autoplay
     * request from a fresh launch. It then gets the playlist: through the manager when the
     * playlist is expandable, or built on the spot from resource arrays otherwise.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252364_activity_title);

        // The controls stub is replaced by radio_controls. setInflatedId(-1), which is View.NO_ID,
        // lets the inflated root keep its own id. If inflation returns nothing the stub is hidden.
        ViewStub view = (ViewStub)findViewById(R.id.music_controls);
        if (view != null) {
            view.setLayoutResource(R.layout.radio_controls);
            view.setInflatedId(-1);
            if (view.inflate() == null) {
                view.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop are looked up after inflation and given this activity as click
        // listener. onClick tells them apart by view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (null != (this.pauseButton = (ImageButton) findViewById(R.id.pause))) {
            this.pauseButton.setOnClickListener(this);
        }

        if (null != (this.stopButton = (ImageButton) findViewById(R.id.stop))) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip relayout on updates.
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }

        // See if we have an in-progress dialog, and if so restore it
        boolean fetchingTrackInfo;

        // Restores dialog and menu state. A saved pendingItem means the info fetch was running, so
        // fetchingTrackInfo is forced true. That value later selects a zero max age for the
        // playlist load.
        if (savedInstanceState != null) {
            fetchingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = fetchingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                fetchingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes back on the title view at once, before any service
            // broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            fetchingTrackInfo = false;
        }

        // autoPlayTrack is read only on a fresh launch. After recreation it stays -1, so a
        // rotation does not restart playback.
        this.autoPlayTrack = -1;
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Default is -1 which resumes from saved position
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // Load the playlist
        boolean playlistLoading = Radio252364_PlaylistManager.isLoading(this);
        // If the manager is not already loading, an expandable playlist is requested with a
        // 24-hour max age (86400000 = 24 × 60 × 60 × 1000 ms). The max age is 0 instead while
        // track info is shown or being fetched, and the refresh item is enabled. The result
        // arrives in PlaylistManagerReceiver. Otherwise the playlist is built now from the
        // resource arrays and shown at once.
        if (!playlistLoading) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252364_track_types, R.array.Radio252364_track_files);
            if (playlistExpandable) {
                loadPlaylist(!trackInfoShowing && !fetchingTrackInfo ?
                        86400000L : 0L);
                needRefresh = true;
            } else {
                // Simply load from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252364/radio_playlist_25";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio252364_track_files,
                        R.array.Radio252364_track_titles,
                        R.array.Radio252364_track_descriptions,
                        R.array.Radio252364_track_types);
                // The resource playlist uses automatic loading, the current shuffle mode, no
                // repeat, and this class name as owner.
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // A load is already running. On a fresh start the expandable flag and refresh item are
            // recomputed. If an expansion is in progress, the refresh progress is shown, deferred
            // until the menu exists when needed.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252364_track_types, R.array.Radio252364_track_files);
                this.needRefresh = playlistExpandable;
            }
            if (Radio252364_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme read the text color from the toolbar theme;
        // onToolbarSwatchReady can apply another color later.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info sheet and dialog 3 the indeterminate progress shown while
     * fetching; onPrepareDialog fills both. trackInfoView is kept so that onPrepareDialog and
     * onSaveInstanceState can reach its views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Radio252364.this.trackInfoShowing = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio252364.this.trackInfoShowing = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch task, forgets the item and
                // removes the dialog, so the next showDialog(3) builds a fresh one. With no task
                // running, cancelling changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio252364.this.infoTask != null) {
                            Radio252364.this.infoTask.cancel(true);
                            Radio252364.this.infoTask = null;
                            Radio252364.this.pendingItem = null;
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
     * With sharing enabled, the share item is forced into the action bar. The refresh item is kept
     * only when needRefresh is true. A progress request that arrived before the menu existed is
     * replayed through showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * handled stays false for the shuffle items, and for the repeat items when there is no
     * playlist, so super.onOptionsItemSelected still runs for them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expansion, because refreshList scrolls the
                // rebuilt list back with restoreListPosition.
                this.saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Prefers the service's now-playing text, ignoring it when it equals no_track,
            // followed by the uri of a remote current item. Without a service track it describes
            // the playlist's current item. With nothing at all it names the app.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is known, a playlist exists and the service's playlist matches it.
     * Controls and broadcasts act on the service only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The list position is saved on every pause for restoreListPosition. retainingInstance is
     * reset here; onRetainCustomNonConfigurationInstance sets it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Only for expandable playlists. The manager's stored status decides the action: EXPANDED
     * expands again, SAVED reloads the file with a 24-hour max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252364_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        Intent i;

        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands the activity's playlist to the service and starts its current
                    // index, or index 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        i.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        i.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        startService(i);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;

                case R.id.prev:
                    // Previous and next go through the service when it plays this playlist.
                    // Otherwise only the local playlist cursor moves and rows are redrawn; no
                    // playback starts.
                    if (isPlayingThisPlaylist()) {
                        i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(i);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(i);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between sequential and shuffle and shows the matching toast.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or
                    // repeat mode counts as OFF.
                    switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        // Switch from no repeat to repeat the current song
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    this.getString(R.string.repeating_current_song));
                            break;

                        // Switch from one song to repeat the whole list
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    this.getString(R.string.repeating_all_songs));
                            break;

                        // Switch from repeat the whole list to no repeat
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, this
                                    .getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Fills the dialogs just before they show. For dialog 2 the title falls back to
     * track_has_no_title. Each other section shows its heading, divider and text only when its
     * value is non-empty; otherwise all three are gone. For dialog 3 the fetch for pendingItem
     * starts here.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (this.trackInfoShowing && this.trackInfoView != null) {
                    TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the view has been laid out
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known. ScrollView clamps scrollTo to the content it has,
                            // so an earlier scroll could stop short.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Radio252364.this.trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Takes one of three routes by item kind. A live stream fetches stream stats
                // unless it is the uri that last failed. An asset is opened from the app's assets.
                // Anything else is fetched from its uri. Each route ends in showTrackInfo or in an
                // error toast that removes the dialog.
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // For the uri stored in lastBadHtml, or for a null uri, no fetch is made;
                        // the dialog shows the title with empty stats.
                        if (this.isDifferentFromLast(item.uri)) {
                            pendingItem = item;

                            StreamInfoTask2.DownloadListener2 callback = new StreamInfoTask2.DownloadListener2() {
                                @Override
                                public void onStreamStats(final StreamStats stats) {
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // IO and parse errors record the uri so the next request for
                                    // it skips the fetch. Other error codes do not.
                                    if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
                                        lastBadHtml = uri;
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                    showToast(getString(R.string.unable_to_get_track_info));
                                }
                            };

                            infoTask = new StreamInfoTask2(callback);
                            infoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Asset paths are relative to the playlist folder: folder music with uri
                        // a.mp3 opens music/a.mp3. A null or empty folder uses the uri as is.
                        if (item.isAsset()) {
                            String trackPath = item.uri;

                            infoTask = new AssetInfoTask(callback);
                            try {
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    trackPath = folder + "/" + trackPath;
                                }
                                // openFd throws an IOException for a missing asset, and also for
                                // one stored compressed, since it needs an uncompressed entry.
                                AssetFileDescriptor afd = getAssets().openFd(trackPath);
                                infoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.infoTask = null;
                                this.pendingItem = null;
                                // Removing the dialog is posted so it runs after onPrepareDialog
                                // returns, not during preparation of that same dialog.
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showToast(getString(R.string.error_could_not_get_info_null));
                                        }
                                    });
                                }
                            }
                        } else {
                            infoTask = new StreamInfoTask(callback);
                            infoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed the same posted way and
                    // an error is shown.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                                showToast(getString(R.string.error_could_not_get_info_null));
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request code 50 is the return from the write-settings screen. If access is now granted and a
     * request is pending, the storage permission step follows; otherwise the pending pair is
     * cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetRingtone(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Codes 1 to 3 match the requestCode that checkPermissionAndSetRingtone passed on. An empty
     * grantResults, as when the request is interrupted, sets nothing. The pending pair is cleared
     * afterwards for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is kept across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back, under the same keys. The info dialog's scroll offset is read
     * live only while that dialog shows. Otherwise the key is not written, and it restores as 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        AudioItem item = this.pendingItem;
        if (item != null) {
            bundle.putParcelable("GettingTrackInfo", item);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type preference. It binds the service with a START intent unless a bind is
     * done or pending. It registers three local receivers, each only while its field is null;
     * onStop unregisters them and nulls the fields. updatePlaybackUi acts only once a service
     * reference and a matching playlist exist.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcast intents
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252364.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Update the UI
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart. An expandable playlist is saved unless the manager is busy, and the cache
     * sync task is cancelled. If bound, the service is unbound and both bind flags reset so the
     * next onStart binds again. Receivers are unregistered and pending progress updates removed
     * from the time view. Title and seek bar views are forgotten so they are looked up again, and
     * the refresh progress collapses.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Radio252364_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        stopBlinking();


        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshAction();
    }

    /**
     * A background of -1 means no swatch color, so the controls' background stays as it is. The
     * text color is passed on, where -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252364_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * One Toast is reused, so a new message replaces the text of the current one instead of
     * queueing behind it. Null or empty text is ignored.
     */
    private void showToast(final String text) {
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

    private Toast toast = null;

    /**
     * Fixed switches: no seek bar, time and now-playing text shown, cache off. Because
     * isCacheEnabled returns false, every setAutoPlay(isCacheEnabled()) call passes false.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Lower-cases Radio and appends _event, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Only a fully mounted state counts. A read-only mount reports MEDIA_MOUNTED_READ_ONLY and
     * returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False without a cache service or with a null or empty name. Otherwise it checks the file at
     * the path the cache service resolves for that name.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True for a non-null uri other than lastBadHtml. While lastBadHtml is null, every non-null
     * uri counts as different.
     */
    private boolean isDifferentFromLast(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis along. The outcome
     * returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252364.PlaylistManager.action.LOAD", null,
                this, Radio252364_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252364_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Gives the manager a base playlist through its static setter, then starts EXPAND with the
     * four resource array ids, the file name and SAVE_AFTER_EXPANDING. The result returns as
     * PLAYLIST_EXPANDED. The refresh progress shown here is collapsed by that broadcast, by an
     * ERROR_EXPANDING error, or by onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252364.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252364_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252364/radio_playlist_25";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio252364_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252364_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252364_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252364_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252364_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252364_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The current playlist travels through the manager's static setter, not in the intent, so it
     * is set before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252364.PlaylistManager.action.SAVE", null,
                this, Radio252364_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252364_playlist.json");
        Radio252364_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called from the info task callbacks. It clears infoTask and pendingItem at once, so a save
     * no longer records a fetch in progress. It then posts to the handler, which swaps the
     * progress dialog for the info dialog with a fresh scroll offset.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    Radio252364.this.trackInfoScrollY = 0;
                    Radio252364.this.trackInfoShowing = true;
                    showDialog(2);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Turns fetched info into dialog fields. Non-empty stream stats, compared by reference with
     * StreamStats.empty(), add the current song under the title after two line separators. They
     * also build a five-line block: online or offline by a non-zero status, current and unique
     * listeners, peak, maximum and bitrate. Otherwise the title stays alone and the stats text is
     * empty. The description always comes from the playlist item.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo info) {
        StreamStats stats = info instanceof StreamStats ? (StreamStats) info : null;
        String shoutcastInfo;
        if (stats != null && stats != StreamStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(stats.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(stats.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(stats.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year come from a file's tags. A stream has none, so onPrepareDialog
        // hides those three sections for it.
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, which may be the same
     * object. It then stores the mode's name under PLAYLIST_MODE with a synchronous commit, and
     * toasts the message only if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Works like setShuffleMode, but changes the service through its setRepeatMode method and
     * stores the name under REPEAT_MODE.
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Keeps the position of the playing track when the service holds the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service playlist is a different object and is not the same playlist as
        // newPlaylist, nothing is handed over. Callers set the playlist field first, so equals
        // compares against the new playlist. Otherwise the service's current index is kept when
        // its item matches the service's current item. If not, that item is searched for in
        // newPlaylist by item, then by uri. Example: the service sits at index 3 but plays an item
        // found at 5 in the new list, so the index becomes 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist whether or not the
                // index changed. Without a service playlist, the new one is handed over with no
                // state copied.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Play and pause are exclusive. Pause shows only while playing on this playlist; otherwise
     * play shows. Buttons are looked up lazily if not found yet.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Resolves the toolbar text color: from the toolbar theme when color is -1, otherwise the
     * given color. If the theme has no toolbar_theme, the previous value stays. SRC_IN tinting
     * recolours the play, pause and stop icons but keeps their shapes, and the title and time
     * texts get the same color. secondaryTextColor takes the theme accent, with the text color as
     * fallback.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.toolbarTextColor = color;
            }
        } else {
            this.toolbarTextColor = color;
        }
        secondaryTextColor = this.toolbarTextColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarTextColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks the time view up on first use. While the layout has no such view, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor first, then plays only if the adapter has an item at that index
     * and a service is known. trackTitleView is nulled so that updatePlaybackUi, which writes the
     * title only when that view is null, shows the new track's text. If the service is not bound
     * yet, the same play intent is used to bind, and the UI update waits for onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText keeps the last title so that onSaveInstanceState can carry it and onCreate can
     * restore it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Creates the adapter on the first call, otherwise swaps its playlist, then restores the
     * scroll position. A pending autoplay starts only if the service is stopped, or paused on
     * another playlist. The test reads isStopped() || (isPaused() && !samePlaylist), so a pause on
     * this playlist is kept. Example: AutoPlayTrack 2 with the service stopped plays track 2.
     * autoPlayTrack is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio252364));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes are stored in this named preferences file, opened in private mode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Uses the activity playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Scrolls back to the row saved by saveListPosition in the activity's own preferences, or to
     * row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1). With a
     * playlist, it also stores the player state name and the current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Before Android M there is no runtime write-settings check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view to show progress. Before the menu exists, the request is
     * kept in startProgressPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the progress view and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time view visible, so a blink never leaves it hidden. Nothing
     * happens before the view is found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up lazily and resets it, with the time text, to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Acts only when the service plays this playlist. The title is written only when the title
     * view is not cached, which playTrackAt arranges by nulling it. The progress loop is removed
     * before being posted again, so repeated calls keep a single loop. The play/pause buttons
     * follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? formatTime(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }

    }

    /**
     * Receives the manager's results. NOT_LOADED starts expansion. LOADED and EXPANDED both
     * replace the playlist field, carry the old repeat and shuffle modes over, sync the playlist
     * into the service and rebuild the list; LOADED also saves it. ERROR collapses the progress
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.Radio252364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist, before the swap. It is true when a service
                // exists and has either no playlist or the same one; the new playlist is then
                // pushed to it after syncServicePlaylist.
                boolean serviceHasMatchingPlaylist = Radio252364.this.audioService != null
                        && (Radio252364.this.audioService.getPlaylist() == null
                        || Radio252364.this.audioService.getPlaylist().isSamePlaylist(Radio252364.this.playlist));

                // The modes are read before the swap so the user's choices survive the
                // replacement; a missing repeat mode becomes OFF.
                final Playlist.RepeatMode repeat = Radio252364.this.playlist != null && Radio252364.this.playlist.repeatMode != null ? Radio252364.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = getPlaylistMode();

                // Replace the playlist field with the loaded playlist and hand it to the service
                Playlist newPlaylist = Radio252364_PlaylistManager.getLoadedPlaylist();
                // A null loaded playlist leaves the field, the list and the service unchanged.
                if (newPlaylist != null) {
                    Radio252364.this.playlist = newPlaylist;
                    Radio252364.this.playlist.repeatMode = repeat;
                    Radio252364.this.playlist.shuffleMode = shuffle;
                    syncServicePlaylist(Radio252364.this.playlist);

                    // Now show the UI
                    refreshList();

                    // And save the playlist to disk
                    savePlaylist();

                    if (serviceHasMatchingPlaylist) {
                        Radio252364.this.audioService.setPlaylist(Radio252364.this.playlist);
                        Radio252364.this.audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();

                    // After a load, a paused session of this playlist restarts the blink, as
                    // onServiceConnected does.
                    if (Radio252364.this.audioService != null && Radio252364.this.isPlayingThisPlaylist() && Radio252364.this.audioService.getState()
                            == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }

            } else if ("com.mivorio.dev542436.app514676.Radio252364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, except the playlist is not saved here; the expand intent
                // already asked the manager to save after expanding.
                boolean serviceHasMatchingPlaylist = Radio252364.this.audioService != null
                        && (Radio252364.this.audioService.getPlaylist() == null
                        || Radio252364.this.audioService.getPlaylist().isSamePlaylist(Radio252364.this.playlist));

                final Playlist.RepeatMode repeat = Radio252364.this.playlist != null && Radio252364.this.playlist.repeatMode != null ? Radio252364.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = getPlaylistMode();

                // Replace the playlist field with the newly expanded playlist and hand it to the service
                Playlist newPlaylist = Radio252364_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio252364.this.playlist = newPlaylist;
                    Radio252364.this.playlist.repeatMode = repeat;
                    Radio252364.this.playlist.shuffleMode = shuffle;
                    syncServicePlaylist(Radio252364.this.playlist);

                    // Now show the UI
                    refreshList();

                    if (serviceHasMatchingPlaylist) {
                        Radio252364.this.audioService.setPlaylist(Radio252364.this.playlist);
                        Radio252364.this.audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }

                // The progress collapses even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev542436.app514676.Radio252364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev542436.app514676.Radio252364.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * Runs off the main thread and reconciles the cache entry of every playlist uri with the files
     * on disk and with playback state. It returns whether any entry changed, and onPostExecute
     * then redraws the rows. The loops stop early once the task is cancelled, which onStop
     * requests.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Radio252364 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object[] arg0) {
            boolean changed = false;
            // Needs both a playlist and a cache service, or nothing changes. With the cache
            // setting off, files count as absent, so every cached flag is cleared.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // Without a service: a cached entry whose file is gone loses its flag. An uncached
                // DOWNLOADED entry gets the flag if its file exists, or goes to NONE if not. Other
                // states are skipped.
                if (activity.audioService == null) {
                    // A playlist exists, but not a service

                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            // The uri is the primary identifier for the cache item
                            if (activity.audioCacheService.hasEntry(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                                if (cacheItem.cached) {
                                    boolean fileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(cacheKey, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setFlag(cacheKey, true);
                                    } else {
                                        activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                } else {

                    // Both services exist, so the playing item's state can be updated too

                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is the comparison
                    // target. The playing-state checks below also require samePlaylist, so no row
                    // is treated as playing in that case.
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean itemIsPlayingItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                                if (cacheItem.cached) {
                                    boolean fileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setFlag(cacheKey, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                        if (fileExists) {
                                            activity.audioCacheService.setFlag(cacheKey, true);
                                        } else {
                                            activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED entry is downloaded again if it
                                // is downloadable and not a live stream. A PLAYING or STREAMING
                                // entry that is not the service's current item goes to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Restart the download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !itemIsPlayingItem) {
                                        // Only the current item of the service can be playing
                                        activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while paused; a stopped service leaves it alone.
                            // state was read before these writes, so they do not feed the checks
                            // above.
                            if (samePlaylist && itemIsPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        /**
         * Redraws only when the task was not cancelled and something changed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            boolean changed = result.booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Service broadcasts are ignored unless the service plays this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                // State changed
                String stateString = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // Preparing clears the progress and shows pause early. Playing restarts the
                // progress loop through updatePlaybackUi. Paused shows play and blinks the time.
                // Stopped resets progress and clears the title unless it shows no_track. Rows are
                // redrawn after each state change.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (Radio252364.this.audioService != null) {
                            setTrackTitle(Radio252364.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (Radio252364.this.seekBar != null) {
                            Radio252364.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (Radio252364.this.statusText != null && !Radio252364.this.statusText.equals(getString(
                                R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Update the list
                RecyclerView.Adapter adapter = Radio252364.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changed
                if (seekBar != null) {
                    // The position comes from the broadcast extra, 0 when absent. It updates the
                    // seek bar, when there is one, and the time text.
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(position));
                }

            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped is blanked, unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (Radio252364.this.audioService != null && Radio252364.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Radio252364.this.statusText != null && !Radio252364.this.statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed, nothing to update

            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

}
