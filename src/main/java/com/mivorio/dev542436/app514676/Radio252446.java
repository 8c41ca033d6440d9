/*
 * Runs a radio playlist screen: it lists the tracks in a RecyclerView, mirrors the play, pause and
 * stop state of AudioService, and sends user actions to that service as intents. The playlist is
 * either built at once from resource arrays or loaded and expanded by Radio252446_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver, while
 * AudioServiceReceiver turns playback broadcasts into title, time, seek bar and button updates.
 * The activity's playlist field and the service's playlist are kept in step whenever either side
 * changes. onStart binds the player connection and registers the receivers, onServiceConnected
 * reconciles the two playlists and performs any requested auto-play, and onStop undoes the binding
 * and registrations. Row context menus set a track as ringtone, notification or alarm sound
 * through a permission chain, share it, show a two-stage track info dialog, or drive cache
 * downloads.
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

import com.mivorio.dev542436.app514676.AudioService.PlaybackState;
import com.mivorio.dev542436.app514676.CacheItem.CacheState;
import com.mivorio.dev542436.app514676.Playlist.AdvanceMode;
import com.mivorio.dev542436.app514676.Playlist.LoadMode;
import com.mivorio.dev542436.app514676.Playlist.RepeatMode;
import com.mivorio.dev542436.app514676.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own control buttons and as item-click and context-menu
 * listener for the playlist rows, so both row taps and button presses end up in playTrack or in
 * intents sent to the audio service.
 */
public class Radio252446 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids: onCreateDialog builds each dialog once and onPrepareDialog refills it on
     * every showDialog; the prepare dialog is a spinner shown while track info loads, and the info
     * dialog shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PREPARE_TRACK_INFO = 3;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; almost every method
     * checks it for null because it is absent until binding completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained in onCreate and used in onStart and onStop to register and unregister the three
     * receivers, so receivers only ever get in-process broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The list shown on screen; replaced whenever a load or expand broadcast delivers a new
     * object, and may be swapped for the service's own instance when both describe the same
     * playlist.
     */
    private Playlist playlist;

    /**
     * -1 means the accent color has not been read yet; onCreate fills it from AppInfo, and the
     * share fallback passes it to AppInfo.getAppName.
     */
    int appAccentColor = -1;

    /**
     * Carry a ringtone request across the asynchronous permission prompt or write-settings screen;
     * -1 in both means nothing is pending, and every deny, cancel or completion path resets them
     * to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overwritten from PodcastPreferences on every onStart, so the initial value only lasts until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so repeated shuffle and repeat messages change the text
     * of one toast rather than creating a new one each time.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Defaults kept until applyThemeColor computes colors from the toolbar theme or the toolbar
     * swatch.
     */
    private int tintColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onStop's unbind; serviceBinding marks a
     * bind that was started, and together they stop onStart and playTrack from binding a second
     * time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean cacheConnected;
    private static boolean enabled = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text passed to setTrackTitle, kept even when no view exists yet; it is saved in the
     * instance state and compared with the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Phase flag for the blinker: each tick applies the current value and then flips it.
     */
    private boolean blinkVisible = false;
    private TextView timeCurrentView;
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * it posts to the main looper; background task callbacks post through it to touch dialogs and
     * views.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Binder connection to AudioService; the connect callback is where playlist reconciliation and
     * deferred auto-play happen, because only then is the service reference available.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder; the service reference it yields is
            // null-checked below before any use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Only refreshes the title, time and buttons when the service's playlist is this
            // screen's playlist; otherwise it leaves the view untouched.
            syncPlayerState();

            // A paused track on this playlist restarts the blinking elapsed time, since the
            // blinker is stopped in onStop and needs restarting after reconnecting.
            if (audioService != null)
                if (isPlaylistActive() && audioService.getState() == PlaybackState.Paused)
                    if (blinker != null)
                        blinker.start();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one receives this screen's list without
                // auto-play, so connecting alone never starts audio.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's instance so current index and player state match, and the
                    // adapter is pointed at that same object.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An AutoPlayTrack index from the launching intent wins over pendingAutoPlay,
                // which plays the first track; both flags are cleared so the auto-play happens
                // only once per request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Loads the shared cache file first and then switches to this activity's own cache
            // file; the order is kept so the switch happens after the preload.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252446_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheConnected = false;
            // Drops the track info loader tied to the cache connection so no stale loader is used
            // after the service goes away.
            cacheLoader = null;
        }
    };

    // Toggles the elapsed time view on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling ticker: each run reads the service position, updates the seek bar when
     * present and the time text, then reposts itself 1000 ms later only while the service is
     * playing, so it ends by itself when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has no position; the seek bar still
                    // receives the value and the time shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The next tick is posted on whichever view exists, seek bar first and
                        // time view otherwise.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text is updated, using the same -1 to
                    // "0:00" rule.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Fixed-name preference file for the shuffle and repeat modes; distinct from getPreferences,
     * which this class uses for the list scroll position and playback index.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE
        );
    }

    /**
     * Builds the share text for an item: title followed by whichever of album, artist and year are
     * non-empty in parentheses, then the URI for remote items; untitled items use the URI alone.
     * The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Each part counts only when non-null and non-empty. For title "Song", artist
                // "Band", year "2001" and no album the text is "Song (Band, 2001)"; with album
                // "Live" as well it is "Song (Live, Band, 2001)".
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                nowPlayingText = item.title;

                // The parentheses are added only when at least one part is shown, so a bare title
                // stays "Song" with no empty "()".
                if (showAlbum || showYear || showArtist) {
                    nowPlayingText += " (";

                    if (showAlbum) {
                        nowPlayingText += album;

                        if (showArtist) {
                            nowPlayingText += ", " + artist;
                        }

                        if (showYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (showArtist) {
                            nowPlayingText += artist;

                            if (showYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else {
                            if (showYear) {
                                nowPlayingText += year;
                            }
                        }
                    }

                    nowPlayingText += ")";
                }

                // Remote items get their URI after a space, so a listener can open the stream;
                // local items do not expose their path.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else {
                // A null item, or one with neither title nor URI, leaves the text empty before
                // wrapping.
                if (item.uri != null && item.uri.length() > 0)
                    nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Gets the permission required to write the ringtone to external storage and sets the ringtone if the
     * permission is already granted.
     *
     * @param requestCode permission request code, which also selects the ringtone type
     * @param trackIndex index of the track to set
     */
    private void requestStoragePermissionThenSet(int requestCode, final int trackIndex) {
        // Stored before any branch because the dialog callbacks, the permission result and the
        // settings result all read the pending fields rather than these parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the request waits behind a
            // confirm dialog; its positive button asks using the stored request code, and the
            // negative button or a cancel clears both pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio252446.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode
                                        );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, just request the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode
                );
            }
        } else {
            // Permission already granted: the request code maps 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other code sets nothing but still clears
            // the pending fields.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared because the request completed synchronously; no callback will follow for it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument, while the
     * cancel listener covers back-press or outside-touch dismissal, which fires no button click.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener confirmAction,
            DialogInterface.OnCancelListener cancelAction
    ) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, confirmAction)
            .setNegativeButton(android.R.string.cancel, confirmAction)
            .setOnCancelListener(cancelAction)
            .create()
            .show();
    }

    /**
     * Asks the ringtone setup service to set the given track as a ringtone of the given type
     *
     * @param audioItemIndex index of the track in the playlist
     * @param ringtoneType ringtone type (1 ringtone, 2 notification, 4 alarm)
     */
    private void setAsRingtone(int audioItemIndex, int ringtoneType) {
        // External storage must be mounted first; otherwise the toast names the ringtone kind
        // through getRingtoneTypeName.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index yields null instead of calling getItem, leading to the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(audioItemIndex) ? playlist.getItem(audioItemIndex) : null;

                if (item != null) {
                    // Live streams have no fixed audio to save, so they are refused with a toast
                    // naming the chosen type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    // A plain ringtone needs a phone-capable device, while notification and alarm
                    // sounds are allowed on any device; hasPhone treats a missing TelephonyManager
                    // as having a phone.
                    if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The work happens in SetRingtoneService, which receives the item, the
                        // playlist's asset folder and the type; its outcome is broadcast with the
                        // RINGTONE_SET or ERROR actions that onStart registers SetRingtoneReceiver
                        // for.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Maps the three RingtoneManager type constants to display strings; any other value throws
     * IllegalArgumentException, so callers must pass only those constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check is true there;
     * from API 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(Radio252446.this);
    }

    /**
     * Stores the request as pending, then asks the user to confirm before opening the system
     * write-settings screen; onActivityResult picks up request code 50 and continues with the
     * storage permission step.
     */
    private void requestWriteSettingsThenSet(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: URI limits the settings screen to this
                                // application's own permission entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * True when no TelephonyManager is available or its phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED; read-only and removed states count
     * as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The main gate for UI updates: true only when the service exists and its playlist matches
     * this screen's playlist, so broadcasts about other playlists are ignored.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False when the cache service is missing or the file name is null or empty; otherwise it
     * checks the file on disk at the path the cache service builds for that name.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Null or empty texts are ignored, so callers may pass optional messages straight through.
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
     * Records the text in statusText even if the view is missing, then looks the view up lazily;
     * onStop and playTrack reset the reference, so it is found again after those points.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Same lazy lookup as the title; the found view is also the one the blinker and the progress
     * ticker act on.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private TrackInfoLoader cacheLoader;

    /**
     * Only acts when the service is on this playlist. The title is written only while the title
     * view reference is null, which is the state after playTrack or onStop reset it, so a fresh
     * title is shown once after those points.
     */
    private void syncPlayerState() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                // Removing callbacks before posting keeps a single ticker loop; without it each
                // sync while playing would start another one-second loop.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // The service is on this playlist but has no current track, so the time reads
                // zero.
                setTimeText("0:00");
            }

            // Buttons follow the service's playing state on every sync, whether or not a track is
            // current.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Applies the mode to both the screen's playlist and the service's playlist, which may be
     * separate objects, then stores its name under PLAYLIST_MODE with a synchronous commit and
     * shows the optional message.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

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
     * The service receives the mode through setRepeatMode, and the screen's playlist field is set
     * directly; the mode name is stored under REPEAT_MODE in the same preference file.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Receives SetRingtoneService broadcast messages
     *
     * @see android.content.BroadcastReceiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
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
     * Processes AudioService broadcast messages
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every action is dropped while the service plays another playlist, so this screen
            // never shows state belonging to a different list.
            if (!isPlaylistActive())
                return;

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a valid PlaybackState name; Enum.valueOf throws for a
                // null or unknown name.
                PlaybackState state = PlaybackState.valueOf(stateName);

                switch (state) {
                    // Stopped resets seek bar, time and buttons and stops blinking; the time view
                    // is made visible again because the blinker may have left it hidden.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked after a stop unless it is already the no_track
                        // message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing resyncs, which restarts the progress ticker, and ends any paused
                    // blinking.
                    case Playing:
                        syncPlayerState();
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows the play button and starts blinking the frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();
                        break;

                    // Preparing shows the new track's title at once and the pause button, so the
                    // user can stop a track while it buffers; seek bar and time start from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change because the adapter's row display can
                // depend on the current playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // A seek reported by the service moves the seek bar, when there is one, and the
                // time text to the broadcast position, which defaults to 0 when the extra is
                // missing.
                if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else {
                    // An empty or missing text shows no_track. A non-empty text that arrives while
                    // the service is stopped and the title shows something other than no_track is
                    // replaced by an empty title, matching the blanking done on stop.
                    if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");

                        if (text == null || text.length() == 0) {
                            text = getString(R.string.no_track);
                        } else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }

                        setTrackTitle(text);
                    } else {
                        if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
                        } else {
                            // Service errors are shown in place of the track title; a broadcast
                            // without a message changes nothing.
                            if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                                String message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");

                                if (message != null) {
                                    setTrackTitle(message);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the state is playing and the
     * service is on this playlist, play in every other case, including when the service plays
     * another list.
     */
    private void updatePlayPauseButtons(boolean stateIsPlaying) {
        boolean showMainPlayPauseButton = stateIsPlaying
                && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showMainPlayPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showMainPlayPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track position when the
     * service is already playing that playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                // Reached only when the service already holds a playlist; a service without one
                // simply receives the loaded list below.
                Playlist.prepare();

                // If the service's playlist is a different list altogether, the method returns
                // without handing anything over, leaving the service on its own playlist.
                if (!current.equals(playlist)) {
                    if (!current.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The service's current index is trusted only when the item at that index is
                    // the service's current item; otherwise the item is searched in the loaded
                    // list by identity and then by URI. For example, a track at index 3 before a
                    // refresh that now sits at index 5 gives position 5.
                    int position = current.getCurrentIndex();

                    if (position == -1 || !AudioItem.areSame(current.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            position = loadedPlaylist.indexOf(currentItem);

                            if (position == -1) {
                                position = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // An unmatched track leaves -1, which is not a valid index, so the loaded list
                    // keeps its own current index.
                    if (loadedPlaylist.isValidIndex(position)) {
                        loadedPlaylist.setCurrentIndex(position);
                    }
                }

                // Copying the service's state keeps the loaded list's recorded player state
                // consistent with what is actually playing.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Processes playlist change broadcast messages
     *
     * @see android.content.BroadcastReceiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist = null;
            boolean playingPlaylist;
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;

            // playingPlaylist is computed from the old playlist before it is replaced; it is true
            // when the service has no playlist or plays this one, and decides whether the service
            // is switched to the new object below.
            if ("com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist keeps the current list's repeat mode (OFF without one),
                // regardless of the saved REPEAT_MODE.
                repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                // Shuffle comes from the outgoing playlist, then the service, then SEQUENTIAL.
                shuffleMode = getPlaylistMode();
                newPlaylist = Radio252446_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Repositions the new list on the service's current track before the adapter
                    // and the saved copy see it; savePlaylist writes the list as loaded.
                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap the UI is resynced and paused blinking restarted, as in
                    // onServiceConnected.
                    syncPlayerState();

                    if (audioService != null)
                        if (isPlaylistActive() && audioService.getState() == PlaybackState.Paused)
                            if (blinker != null)
                                blinker.start();
                }
            } else {
                if ("com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // The saved list could not be loaded, so it is expanded again from the
                    // resource arrays.
                    reloadPlaylist();
                } else {
                    // An expanded list follows the same swap as a loaded one but is not saved
                    // here, since reloadPlaylist asks the manager to save after expanding; the
                    // refresh animation ends in every case.
                    if ("com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                        repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                        shuffleMode = getPlaylistMode();
                        newPlaylist = Radio252446_PlaylistManager.getLoadedPlaylist();

                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;

                            syncServicePlaylist(playlist);

                            refreshList();

                            if (playingPlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                        }

                        stopRefreshAnimation();
                    } else {
                        if ("com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.broadcast.ERROR".equals(action)) {
                                // A local variable that shadows the statusText field, so the
                                // title's saved text is not touched here.
                                String statusText =
                                        intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                                // A status name that is not a PlaylistStatus constant makes
                                // valueOf throw; a missing extra gives null and is ignored. Only
                                // ERROR_EXPANDING has an effect, ending the refresh animation.
                                PlaylistStatus status = statusText != null ? PlaylistStatus.valueOf(statusText) : null;

                                if (status != null) {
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
                }
            }
        }
    }

    /**
     * Shuffle mode in priority order: the current playlist's mode, then the service's mode, then
     * SEQUENTIAL when neither exists.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode playlistMode = null;

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                } else {
                    playlistMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return playlistMode;
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter the first time, passing this activity as listener, and afterwards only
     * swaps the playlist in; then restores the scroll position and runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252446));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean samePlaylist;

            // A requested track plays only when the service is stopped, or paused on a different
            // playlist, so an active or paused session on this list is never interrupted; the
            // request is cleared either way.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play the method returns here and leaves pendingAutoPlay
                // untouched; with one, track 0 plays under the same stopped-or-paused-elsewhere
                // rule.
                if (!pendingAutoPlay) {
                    return;
                }

                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Uses the activity-private preferences written by saveListPosition; with no saved value it
     * scrolls to position 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 for no such row stored as 0, along with the
     * playlist's player state and current index, all in one synchronous commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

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
     * Contents of the track info dialog, kept in fields so onPrepareDialog can refill it and
     * onSaveInstanceState can carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current, hands the playlist to the service and sends a play intent carrying
     * the index; startService keeps the service running beyond this activity's binding.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist, so nothing happens without an
        // adapter or when the position has no item.
        AudioItem current = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (current != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
            startService(intent);

            // Resetting the view reference lets syncPlayerState write the new track's title.
            trackTitleView = null;

            // When not yet bound, the activity binds with the same intent and returns;
            // onServiceConnected will sync the UI once the service is available.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            syncPlayerState();
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * URI of the last stream whose info fetch failed, so repeated requests skip the fetch and the
     * error toast; saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched and the task doing it; both are cleared when the fetch
     * finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    private View trackInfoView;
    /**
     * True when the playlist has entries that need expanding; it enables the refresh menu item and
     * playlist saving on stop and reload on restart.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    /**
     * Set when a refresh animation is requested before the menu item exists; onCreateOptionsMenu
     * starts the animation once the item is created.
     */
    private boolean startProgressWhenReady;
    private boolean needRefresh;
    private MenuItem refreshItem;
    /**
     * Track index from the AutoPlayTrack extra; -1 means none. It is consumed by
     * onServiceConnected or refreshList, whichever first finds both playlist and service ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Background pass that reconciles each playlist item's cache entry with files on disk and with
     * current playback, returning whether any entry changed; the activity field must be set before
     * execute, since doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio252446 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changedPlaylistStatus = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean canAutoQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean currentlyLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item only counts when the service is on this playlist;
                    // otherwise an empty item is compared with every entry.
                    AudioItem currentItem = currentlyLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // The loop checks isCancelled on each item, so cancelling from onStop ends the
                    // pass early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasEntry(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                // A cached entry whose file is missing, or any cached entry while
                                // caching is disabled, loses its cached flag.
                                if (cacheItem.cached) {
                                    boolean autoFileExists = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);

                                    if (!autoFileExists) {
                                        activity.audioCacheService.setFlag(itemUri, false);
                                        changedPlaylistStatus = true;
                                    }
                                } else {
                                    CacheState cacheItemState = cacheItem.state;

                                    // A DOWNLOADED entry not yet flagged becomes cached when its
                                    // file exists and falls back to NONE when it does not; both
                                    // count as a change.
                                    if (cacheItemState == CacheState.DOWNLOADED) {
                                        boolean autoFileExists = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
                                        if (autoFileExists) {
                                            activity.audioCacheService.setFlag(itemUri, true);
                                        } else {
                                            activity.audioCacheService.setState(itemUri, CacheState.NONE);
                                        }

                                        changedPlaylistStatus = true;
                                    }
                                }

                                // The state is taken from the entry fetched before the updates
                                // above.
                                CacheState oldState = cacheItem.state;

                                // Queued entries start downloading when automatic download is
                                // enabled, but only for downloadable items that are not live
                                // streams.
                                if (canAutoQueue && oldState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((oldState == CacheState.PLAYING || oldState == CacheState.STREAMING) && (!currentlyLoaded || !isCurrent)) {
                                    activity.audioCacheService.setState(itemUri, CacheState.STOPPED);
                                    changedPlaylistStatus = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left
                            // alone and no change is recorded.
                            if (currentlyLoaded && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(itemUri, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(itemUri, CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(itemUri, CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                changedPlaylistStatus = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached-flag and downloaded-file
                    // checks run; playback states are left as they are.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;

                            if (activity.audioCacheService.hasEntry(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                if (cacheItem.cached) {
                                    boolean autoFileExists = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (!autoFileExists) {
                                        activity.audioCacheService.setFlag(itemUri, false);
                                    } else {
                                        // A cached entry whose file is present needs nothing, so
                                        // no change is recorded.
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean autoFileExists = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (autoFileExists) {
                                        activity.audioCacheService.setFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setState(itemUri, CacheState.NONE);
                                    }
                                }

                                changedPlaylistStatus = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean; onPostExecute unboxes it.
            return changedPlaylistStatus;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changedPlaylistStatus = (Boolean) result;

            // A cancelled task updates no views, even if its work finished.
            if (isCancelled())
                return;

            // Rows are redrawn only when an entry actually changed.
            if (changedPlaylistStatus && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private CacheSyncTask cacheTask;

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position whenever the screen leaves the foreground, including before a
        // configuration change.
        saveListPosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again only for a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart: an EXPANDED status re-expands, and a SAVED
        // status reloads the saved file with a one-day maximum age of 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252446_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void savePlaylist() {
        // The manager receives the playlist object through setLoadedPlaylist; the intent carries
        // only the target file name.
        Intent intent = new Intent(
                "com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.action.SAVE",
                null,
                this,
                Radio252446_PlaylistManager.class
        );

        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252446_playlist.json");
        Radio252446_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void reloadPlaylist() {
        // Builds a new playlist with this screen's name, modes and owner class, parks it in the
        // manager, and asks the manager to fill it from the four resource arrays and save the
        // result; the outcome arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent(
                "com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio252446_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252446/radio_playlist_77";
        expander.loadMode = LoadMode.AUTOMATIC;
        // Shuffle carries over from the current list while repeat restarts at OFF.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();

        Radio252446_PlaylistManager.setLoadedPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252446_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252446_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252446_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252446_track_types);

        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252446_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation may be deferred through startProgressWhenReady when the menu is not built
        // yet.
        startRefreshAnimation();
    }

    /**
     * maxAge is passed to the manager with the file name; onCreate passes 0 while track info state
     * is being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.action.LOAD",
                null,
                this,
                Radio252446_PlaylistManager.class
        );

        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252446_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown in the action bar with its icon;
        // otherwise it is removed from the menu.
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

        // The refresh item exists only for expandable playlists; a refresh requested before the
        // menu existed starts animating as soon as the item is found.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * With no menu item yet the request is remembered in startProgressWhenReady instead of being
     * lost.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Clears the deferred request even when no item exists, so a later menu build does not
        // start a stale animation.
        startProgressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Saves the scroll position first so restoreListPosition can return to it once the
            // expanded list arrives.
            case R.id.refresh: {
                saveListPosition();
                reloadPlaylist();

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // Stop is sent to the service whichever playlist it is playing.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(
                        this, R.string.no_current_track, Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;

            // Share text priority: the service's now-playing text (unless it is no_track) plus the
            // URI for remote items, then the playlist's current item, then a generic message
            // naming the app.
            case R.id.share:
                String nowPlayingText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";

                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appAccentColor));

                // ACTION_SEND with text/plain lets the user choose any app that accepts plain
                // text.
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filled only while the dialog is meant to be showing and its view has been inflated;
            // the title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title)
                    );
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional row has a heading, a line and a text view; an empty value hides
                // all three with GONE so no blank row remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // Show artist row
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
                    // Hide artist row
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    // Show album row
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
                    // Hide album row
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    // Show year row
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
                    // Hide year row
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // Show shoutcast row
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
                    // Hide shoutcast row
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    // Show description row
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the new text has been laid out; scrolling before layout could be clamped
                        // to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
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
                    // Hide description row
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
        } else if (id == DIALOG_PREPARE_TRACK_INFO) {
            // The prepare dialog starts the fetch for pendingItem: live streams fetch stream
            // stats, assets read their own file, and other items use StreamInfoTask.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI failed last time is not fetched again; its info dialog
                    // opens with empty stats instead.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        StreamInfoTask2.DownloadListener2 listener =
                                new StreamInfoTask2.DownloadListener2() {
                                    @Override
                                    public void onStreamStats(StreamStats stats) {
                                        showTrackInfo(item, stats);
                                    }

                                    @Override
                                    public void onError(String uri, int code) {
                                        // IO and parse failures record the URI so later requests
                                        // skip it; any error clears the pending task and item,
                                        // removes the spinner and shows a toast.
                                        if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                            lastBadHtml = uri;
                                        }
                                        pendingTask = null;
                                        pendingItem = null;
                                        removeDialog(DIALOG_PREPARE_TRACK_INFO);
                                        Toast.makeText(Radio252446.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                };

                        StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoListener listener =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;

                        try {
                            String assetFileName = item.uri;
                            String assetFolderName = playlist != null ? playlist.folder : null;
                            // Asset path is folder plus file name when the playlist has a
                            // non-empty folder, so folder "radio" and file "a.mp3" give
                            // "radio/a.mp3"; otherwise the file name alone.
                            String fileName = (assetFolderName != null && !"".equals(assetFolderName))
                                    ? assetFolderName + "/" + assetFileName
                                    : assetFileName;
                            AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                            assetTask.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PREPARE_TRACK_INFO);
                                        if (lastBadHtml == null || !lastBadHtml.equals(item.uri)) {
                                            Toast.makeText(Radio252446.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                            lastBadHtml = item.uri;
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask remoteTask = new StreamInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // With no item selected the spinner is removed in a posted runnable, after the
                // current show completes.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PREPARE_TRACK_INFO);
                            Toast.makeText(Radio252446.this, R.string.error_no_item_selected, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Each entry uses the row position as item id and the action as group id: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected switches on the group.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position adds no entries, so no menu appears for it.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone-capable device, matching the check in
        // setAsRingtone.
        if (ringtoneEnabled && hasPhone()) {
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

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // An in-flight fetch is saved as its item, so onCreate treats track info as still in
        // progress after recreation.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view, since that is the only place the
        // user's scrolling is recorded.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set when the menu was built; -1 means no track and
        // goes to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Track info shows the spinner dialog, whose onPrepareDialog starts the fetch for
        // pendingItem.
        if (item.getGroupId() == 6) {
            if (playlist != null) {
                AudioItem itemDetails = playlist.getItem(trackIndex);

                if (itemDetails != null) {
                    this.pendingItem = itemDetails;
                    this.showDialog(DIALOG_PREPARE_TRACK_INFO);
                }
            }

            return true;
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            // Ringtone, notification and alarm requests go through the write-settings screen first
            // when that grant is missing, then through the storage permission; each path carries
            // the group id as request code.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(1, trackIndex);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(2, trackIndex);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled)
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(3, trackIndex);
                } else {
                    requestWriteSettingsThenSet(3, trackIndex);
                }
                return true;

            // Sharing a row uses buildNowPlayingText for that row's item rather than the playing
            // track.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);

                        if (shareItem != null) {
                            String nowPlayingText = buildNowPlayingText(shareItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appAccentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                return true;

            // Starts a download whose completion plays the track: the play PendingIntent carries
            // index, player type, playlist id, manager prefix, title and a PendingIntent for
            // reloading the saved playlist.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate RequestCodes.next values keep the play and load
                        // PendingIntents distinct, since PendingIntents with equal request codes
                        // and matching intents are shared rather than created anew.
                        int cachePendingIntentId = RequestCodes.next();
                        Playlist selection = playlist;

                        Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);

                        if (selection != null) {
                            playIntent.putExtra(
                                    "com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", selection.id
                            );
                        }

                        playIntent.putExtra(
                                "com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252446_PlaylistManager.getActionPrefix()
                        );

                        String itemTitle = audioItem.title;

                        if (itemTitle != null && !itemTitle.isEmpty())
                            playIntent.putExtra(
                                    "com.mivorio.dev542436.app514676.extra.TITLE", itemTitle
                            );

                        Intent loadIntent =
                                Radio252446_PlaylistManager.createLoadIntent(this, "Radio252446_playlist.json");

                        playIntent.putExtra(
                                "com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
                        );

                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this,
                                cachePendingIntentId,
                                playIntent,
                                0
                        );

                        // A bound cache service receives the download directly; otherwise the
                        // cache service is started with a DOWNLOAD intent carrying the same
                        // autoplay PendingIntent.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent(
                                        "com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }

                            String eventName = getEventName();
                            String screenName = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;

            // Download only, with AUTOPLAY false; again direct when the cache service is bound and
            // by intent otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent(
                                "com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }

                return true;

            // Deletes the cached copy, by direct call or a DELETE intent when the cache service is
            // not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent(
                                "com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }

                return true;

            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;

            case 14:
            case 15: {
                playTrack(trackIndex);

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop only apply to the service's current track on this playlist; otherwise
            // the selection is consumed with no effect. A match falls through to the startService
            // call after the switch.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ? true : false) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                } else {
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ? true : false) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                } else {
                    return true;
                }
                break;

            // Stops playback when the track is current on this playlist, then sets its cached size
            // to 0 when the cache service is bound; rows redraw only if something was done.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean deleted = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ? true : false) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                        }
                        deleted = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                        deleted = true;
                    }

                    if (deleted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Only the pause and stop groups reach this point, each with its intent built.
        startService(intent);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset; OK or cancel clear showingTrackInfo.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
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

            // Indeterminate spinner; cancelling it cancels the running task with interruption,
            // clears the pending state and removes the dialog so the next showDialog builds a
            // fresh one.
            case DIALOG_PREPARE_TRACK_INFO:
                ProgressDialog gettingTrackInfo = new ProgressDialog(this);
                dialog = gettingTrackInfo;
                gettingTrackInfo.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfo.setIndeterminate(true);

                gettingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_PREPARE_TRACK_INFO);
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
     * Receives fetch results and moves them onto the main thread through uiHandler; the pending
     * task and item are cleared first so a late cancel finds nothing to cancel.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        final StreamStats stats = info instanceof StreamStats ? (StreamStats) info : null;
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PREPARE_TRACK_INFO);

                    StringBuilder sb = new StringBuilder();
                    String metadata;
                    String nl = System.getProperty("line.separator");

                    // Stats count only when they are real StreamStats other than the shared empty
                    // instance. The title gains two line breaks and the current song title when
                    // the stream reports one.
                    if (stats != null && stats != StreamStats.empty()) {
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        int strId;

                        // Any non-zero status reads as online, 0 as offline; listener counts,
                        // peak, maximum and bitrate follow on separate lines.
                        if (stats.status != 0) {
                            strId = R.string.metadata_status_online;
                        } else {
                            strId = R.string.metadata_status_offline;
                        }

                        sb.append(getString(strId));

                        sb.append(nl);
                        sb.append(getString(
                                R.string.metadata_current_listeners,
                                stats.currentListeners,
                                stats.uniqueListeners
                        ));

                        sb.append(nl);
                        sb.append(getString(
                                R.string.metadata_peak_listeners,
                                stats.peakListeners
                        ));

                        sb.append(nl);
                        sb.append(getString(
                                R.string.metadata_max_listeners,
                                stats.maxListeners
                        ));

                        sb.append(nl);
                        sb.append(getString(
                                R.string.metadata_bitrate,
                                stats.bitrate
                        ));

                        metadata = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        metadata = "";
                    }

                    // The stream metadata fills the shoutcast row; the other rows come from the
                    // info object and the item's own description.
                    trackInfoShoutcast = metadata;
                    // Stream info has no artist, album or year, so those rows are hidden for a stream.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = item.description;
                    // Resets the scroll offset so a new track's info opens at the top; showDialog
                    // then runs onPrepareDialog, which fills the rows.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for null or for a URI equal to lastBadHtml, which is the URI whose fetch failed last;
     * used to skip a stream fetch that already failed.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Play hands the playlist to the service and sends its current index, or 0 without a
            // playlist, so play resumes the selected track rather than a fixed one.
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra(
                            "com.mivorio.dev542436.app514676.extra.PLAYER_TYPE",
                            3
                    );
                    startService(intent);

                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();

                    return;
                }
            } else {
                if (view.getId() == R.id.pause) {
                    if (audioService != null) {
                        Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                        startService(intent);
                        return;
                    }
                } else {
                    if (view.getId() == R.id.stop) {
                        if (audioService != null) {
                            Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                            );
                            startService(intent);
                        }
                        return;
                    } else {
                        // Previous and next go to the service when it is on this playlist;
                        // otherwise only the local selection moves and the rows redraw, without
                        // starting playback.
                        if (view.getId() == R.id.prev) {
                            if (isPlaylistActive()) {
                                Intent intent = new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                                );
                                startService(intent);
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

                            return;
                        } else {
                            if (view.getId() == R.id.next) {
                                if (isPlaylistActive()) {
                                    Intent intent = new Intent(
                                        audioService.getNextAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                    );
                                    startService(intent);
                                } else {
                                    if (playlist != null) {
                                        playlist.next(AdvanceMode.MANUAL);

                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                // Shuffle toggles between SEQUENTIAL and SHUFFLE starting from
                                // getPlaylistMode and reports the new mode in a toast.
                                if (view.getId() == R.id.indicator_shuffle) {
                                    ShuffleMode newMode;

                                    if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                                        newMode = ShuffleMode.SHUFFLE;
                                        setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        newMode = ShuffleMode.SEQUENTIAL;
                                        setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
                                    }

                                    return;
                                } else {
                                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
                                    // OFF, treating a missing playlist or mode as OFF.
                                    if (view.getId() == R.id.indicator_repeat) {
                                        RepeatMode newMode;

                                        switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
                                            case OFF:
                                                newMode = RepeatMode.ONE_TRACK;
                                                setRepeatMode(newMode, getString(R.string.repeating_current_song));
                                                return;

                                            case ONE_TRACK:
                                                newMode = RepeatMode.ALL_TRACKS;
                                                setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                                                return;

                                            case ALL_TRACKS:
                                                newMode = RepeatMode.OFF;
                                                setRepeatMode(newMode, getString(R.string.repeat_is_off));
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252446_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background color of -1 leaves the controls' background unchanged; the text color is always
     * passed on, where -1 means using the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    /**
     * Tint is the given text color, or the toolbar theme's text color for -1; accent starts as the
     * tint and is replaced by the theme's accent when the theme attribute resolves.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int attrResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrResId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrResId));
            }
        } else {
            tintColor = textColor;
        }
        accentColor = tintColor;

        int attrResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrResId), tintColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN replaces each icon's colors with the tint while keeping its alpha, so the
            // buttons take the toolbar text color.
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(tintColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(tintColor);
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int mDisplayRotation = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Obtained before any receiver registration, which happens later in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252446_activity_title);

        // The controls layout must be inflated before the button lookups below, because play,
        // pause and stop live in radio_controls. With View.NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout rather than the stub's.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        // The controls layout must be inflated before the button lookups below, since play, pause
        // and stop live in it; a stub that inflates nothing is hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();

            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        // Fixed size is set because row changes do not resize the RecyclerView; the layout manager
        // is kept for saving and restoring the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appAccentColor == -1) {
            appAccentColor = AppInfo.getAccentColor(this);
        }

        boolean showingTrackInfo = false;

        // Restores the dialog and menu state written by onSaveInstanceState; an in-flight fetch
        // forces the local showingTrackInfo true so the playlist load below uses a maximum age of
        // 0.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefresh = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent newIntent = getIntent();

        // AutoPlayTrack is read only on a fresh start; after recreation the saved state is used
        // instead, so a rotation does not replay the requested track.
        if (newIntent != null && state == null) {
            autoPlayTrack = newIntent.getIntExtra("AutoPlayTrack", -1);
            newIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        boolean pmLoading = Radio252446_PlaylistManager.isLoading(this);

        // When the manager is not busy, an expandable playlist is loaded from the saved file
        // (one-day maximum age, or 0 while track info is being restored), and a plain playlist is
        // built at once from the resource arrays and shown.
        if (!pmLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252446_track_types, R.array.Radio252446_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252446/radio_playlist_77";

                expander = expander.fromResources(this, R.array.Radio252446_track_files, R.array.Radio252446_track_titles,
                        R.array.Radio252446_track_descriptions, R.array.Radio252446_track_types);
                expander.loadMode = LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // While the manager is still loading, only a fresh start computes expandability; a
            // running expansion restarts the refresh animation, deferred until the menu exists.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252446_track_types, R.array.Radio252446_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio252446_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            mDisplayRotation = display.getRotation();
        }

        // Applies theme-derived colors before any toolbar swatch arrives.
        applyThemeColor(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet; when
        // the grant is now present and a request is pending, the flow continues with the storage
        // permission, otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cancels an in-flight track info fetch so its callback does not update a destroyed
        // activity, then drops the references.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same code-to-type mapping as in requestStoragePermissionThenSet: 1 gives 1, 2 gives 2, 3
        // gives 4. pendingTrackIndex carries the track index saved before the request.
        switch (requestCode) {
            // An empty result array means the request was interrupted, so nothing is set.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared for every request code, including ones handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only if no bind is started or live, using a START intent with player type 3;
        // BIND_AUTO_CREATE creates the service when it is not running.
        if (!(serviceBinding || serviceBound)) {
            serviceBinding = true;

            Intent intent = new Intent(
                "com.mivorio.dev542436.app514676.audio.action.START",
                null,
                this,
                AudioService.class
            );

            intent.putExtra(
                "com.mivorio.dev542436.app514676.extra.PLAYER_TYPE",
                3
            );

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, so repeated starts
        // do not register twice; onStop unregisters and nulls them.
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

        if (ringtoneReceiver == null) {
            IntentFilter transferFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            transferFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            transferFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, transferFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter transferFilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.broadcast.PLAYLIST_LOADED");
            transferFilter.addAction("com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            transferFilter.addAction("com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.broadcast.PLAYLIST_SAVED");
            transferFilter.addAction("com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            transferFilter.addAction("com.mivorio.dev542436.app514676.Radio252446.PlaylistManager.broadcast.ERROR");
            transferFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, transferFilter);
            }
        }

        // Brings the UI in line at once when the service is still bound from before; otherwise
        // onServiceConnected does it later.
        syncPlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio252446_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }

        // Unbinds only a completed binding, then clears both flags so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the progress ticker and drops cached view references, so the next start looks the
        // views up again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }
}
