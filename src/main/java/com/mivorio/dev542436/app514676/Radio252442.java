/*
 * Shows a radio playlist built from the Radio252442 resource arrays and drives AudioService from
 * it, mirroring its broadcasts into play and pause buttons, a title line and a time display.
 * Expandable lists are loaded, expanded and saved through Radio252442_PlaylistManager, whose
 * results return as local broadcasts to PlaylistManagerReceiver; other lists are built directly in
 * onCreate. onStart binds the service and registers the receivers, and onStop unbinds and
 * unregisters them, so broadcasts update the screen only in between. Context menu entries lead to
 * track info, sharing, ringtone setting behind a permission chain, and cache actions, all sharing
 * the playlist, service and permission fields.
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
 * A radio implementation.
 */
public class Radio252442 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean featureEnabled = true;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * this activity under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored across recreation, and the Stopped handling compares it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set only from onToolbarSwatchReady when a real primary colour arrives (not -1), and painted
     * onto the music_controls background there.
     */
    private int toolbarColor;

    /**
     * -1 means not read yet; onCreate fills it once from AppInfo, and the share paths pass it to
     * AppInfo.getAppName when building the fallback text.
     */
    int accentColor = -1;

    /**
     * The three receivers are non-null only while registered: onStart creates and registers each
     * one when its field is null, and onStop unregisters and nulls it, which keeps a second
     * onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set in serviceConnection.onServiceConnected and cleared in onDestroy. It is null until the
     * bind completes, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null, the cache actions fall back to starting
     * AudioCacheService with an explicit intent instead of calling it.
     */
    private AudioCacheService audioCacheService;

    /**
     * Text for the track info dialog: showTrackInfo fills these, onPrepareDialog shows each
     * section only when its text is non-empty, and onSaveInstanceState stores them so a recreated
     * activity can show the same dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState
     * while the dialog is showing, reapplied in onPrepareDialog after layout, and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled by onPrepareDialog each time
     * that dialog is shown.
     */
    private View trackInfoView;

    /**
     * Item whose info the progress dialog is fetching. It is saved as a parcelable, so a recreated
     * activity can run the fetch again when the restored dialog is prepared, and cleared as soon
     * as the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch; cancelled from the progress dialog's cancel listener and from onDestroy,
     * and cleared when results or errors arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose stats fetch failed with an IO or parse error. isNewBadHtml
     * compares against it, so asking again for the same stream shows empty stats at once instead
     * of fetching.
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog is open; its OK button and cancel clear it. A restored true value
     * makes onCreate pass a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;

    /**
     * The list shown here. PlaylistManagerReceiver replaces it with the manager's list, and
     * onServiceConnected swaps in the service's instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader fileCacheTask;

    /**
     * Looked up in onCreate and used afterwards without null checks by playTrack, the state
     * receiver and the context menu handlers.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the track arrays must go through the playlist manager; onStop saves and onRestart
     * reloads only when it is true. Survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first moment both playlist and service exist (refreshList or
     * onServiceConnected) starts track 0 and clears it again.
     */
    private boolean pendingRefresh;

    /**
     * -1 means no request is pending. ensureStoragePermission and requestWriteSettingsPermission
     * store the sound type (1, 2 or 3) and the playlist position here so dialog buttons,
     * onActivityResult and onRequestPermissionsResult can finish the job later.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. serviceBinding is set before each bindService and cleared in onStop, so onStart
     * does not bind a second time while a bind is outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. Ringtone, notification and alarm start disabled, share
     * enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the share item in the options menu pinned as an action; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    /**
     * View references found lazily with findViewById. onStop nulls seekBar and trackTitleView so
     * they are looked up again after the activity returns.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast is created on first use and reused, so a new message replaces the text of the one
     * on screen rather than queueing another.
     */
    private Toast toast = null;
    /**
     * Flipped by progressBlinker on each tick to alternate the time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the looper of that thread;
     * showTrackInfo uses it to move dialog work off fetch callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * The menu's refresh item, kept only when needRefresh leaves it in the menu. refreshPending
     * remembers a showRefreshAction that arrived before the menu existed so onCreateOptionsMenu
     * can replay it.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;

    /**
     * Text colour for the controls and the accent derived from it; applyToolbarColor overwrites
     * both.
     */
    private int themeColor = 0xdfffffff;
    private int themeAccentColor = 0xdfffffff;

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Keeps the refresh item in the options menu; true when the playlist is expandable. Saved
     * across recreation.
     */
    private boolean needRefresh;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Track index from the AutoPlayTrack extra, read only on first creation; -1 means none.
     * refreshList or onServiceConnected plays it once and resets it.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title comes from the activity title string; the same call follows play,
        // refresh and download actions.
        return getString(R.string.Radio252442_activity_title);
    }

    @Override
    protected void setContentView() {
        // Uses the shared audio_main layout; onCreate inflates the radio controls into its
        // music_controls stub.
        setContentView(R.layout.audio_main);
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
    protected boolean isParentReachable() {
        // Delegates to the shared static checker under the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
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
     * Handles results from the playlist manager service. LOADED and EXPANDED adopt the manager's
     * current playlist while keeping this screen's repeat and shuffle modes, NOT_LOADED starts an
     * expansion, and an ERROR carrying ERROR_EXPANDING collapses the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it tells whether the service was on
                // the old list or had no list at all; only then does the service get the new list
                // below.
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Captured before the swap; a missing list or missing repeat mode counts as OFF.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackMode();

                Playlist newPlaylist = Radio252442_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Loaded playlists keep the current repeat mode (OFF without a list) and take
                    // the shuffle mode from getPlaybackMode(), whatever they were stored with.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Carries the service's current track over into the new list, so the index is
                    // set before the adapter and the saved file see it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Saving right after a load stores the list with the modes just applied.
                    savePlaylist();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A service already paused on this list restarts the blinking time display,
                    // the same as onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState audioState = audioService.getState();
                        if (audioState == AudioService.PlaybackState.Paused && progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or empty load falls through to expansion, whose PLAYLIST_EXPANDED
                // result comes back to this receiver.
                expandPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded branch but without savePlaylist or updatePlaybackUi;
                // expandPlaylist already asks the manager to save through SAVE_AFTER_EXPANDING.
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackMode();

                Playlist newPlaylist = Radio252442_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not the manager supplied a list, so the progress action stops
                // either way.
                hideRefreshAction();
            } else if ("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; a missing extra skips the block.
                    PlaylistStatus newStatus = PlaylistStatus.valueOf(status);
                    switch (newStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every service broadcast is dropped unless the service holds this screen's playlist, so
     * playback started from another list never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                boolean playing;

                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button, so the user can stop a stream
                        // while it buffers.
                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();

                            // ensure the progress text is visible
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            // A new track starts from zero on both the bar and the time text.
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi restarts the one-second progress runnable, so the time
                        // display resumes ticking.
                        updatePlaybackUi();

                        playing = true;

                        updatePlayPauseButtons(playing);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();

                            // ensure the progress text is visible
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        playing = false;

                        updatePlayPauseButtons(playing);

                        // Paused starts the blink; Preparing, Playing and Stopped stop it and
                        // force the time text visible again.
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            // onStop nulls seekBar, so a Stopped broadcast after a restart looks
                            // it up again.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        // ensure the seekbar is reset
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // update display
                        setTimeText("0:00");

                        updatePlayPauseButtons(playing = false);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();

                            // ensure the progress text is visible
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Example: a title of "Tune" is blanked on stop, while a title already
                        // equal to the no_track string stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter can reflect the new
                // playing, paused or stopped row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra defaults to 0, which resets both displays; the time text updates
                    // even when no seek bar exists.
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. Non-empty text arriving while the service
                // is stopped is blanked unless the title already reads no_track, matching the
                // Stopped rule above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                // Only a non-null message replaces the title; an ERROR without one leaves it
                // unchanged.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Found lazily by setTimeText; the blinker, the progress runnable and the state receiver all
     * use it once found.
     */
    private TextView currentTimeView;

    /**
     * Builds the share text. For example, title "Song", album "A", artist "B" and no year give
     * "Song (A, B)". URL items append a space and the uri. Without a title the uri is used alone.
     * The result is always formatted through the listening_to string.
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
                // Example with only a year of "1999": title "Song" becomes "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * requestCode selects the sound type (1 ringtone, 2 notification, 3 alarm) and doubles as the
     * permission request code. position is the playlist position. Both are stored so the dialog and
     * onRequestPermissionsResult can finish the job. Every path resets them to -1 once done or
     * declined.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;
        if (ContextCompat.checkSelfPermission(Radio252442.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says to explain first, a dialog is shown and the request is made
            // only from its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio252442.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Any button other than positive, including ones this dialog
                                    // does not have, is treated as a decline.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field, which still holds requestCode at
                                        // this point, so the result comes back under 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Radio252442.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // requestCode is passed on as the request code, so onRequestPermissionsResult can map
                // 1/2/3 back to the sound type.
                ActivityCompat.requestPermissions(Radio252442.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: act at once and clear the pending request; unknown codes do
            // nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the stored JSON playlist; maxAge is in milliseconds, one
     * day from onCreate and onRestart, or 0 in onCreate while track info is pending. The outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        // fire off intent to create the playlist
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.action.LOAD",
                null, this, Radio252442_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252442_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    private static String buildEventName() {
        // "Radio" lower-cased plus "_event" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers with the manager a playlist built by the expander without the fromResources step
     * used in onCreate, then hands the service the four resource array ids and the file name so it
     * fills and saves it. Repeat is set OFF here; the receiver restores the previous repeat mode
     * when the result arrives.
     */
    private void expandPlaylist() {
        // fire off intent to create the playlist
        Intent expandPlaylistIntent = new Intent("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio252442_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252442/radio_playlist_75";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio252442_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252442_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252442_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252442_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252442_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252442_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        // Shows progress through the refresh action until PLAYLIST_EXPANDED or an expansion error
        // hides it.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise hands it the current list, then restores the
     * saved scroll position. Once both the playlist and the service exist it consumes
     * autoPlayTrack, or else pendingRefresh.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio252442);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist == null || audioService == null)
            return;
        if (autoPlayTrack >= 0) {
            boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Playback starts only when the service is stopped or paused on another list. Example:
            // service paused on this list with autoPlayTrack 3, nothing plays and autoPlayTrack
            // still becomes -1.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            pendingRefresh = false;
        } else if (pendingRefresh) {
            boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingPlaylist)) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Private preferences holding PLAYLIST_MODE and REPEAT_MODE.
        return this.getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the playlist's mode, then the service's, and falls back to SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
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
     * Applies the mode to this list and to the service's list, which may be the same object, then
     * stores it with a synchronous commit. A null or empty message, as the options menu passes,
     * changes the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
     * The service is told first, then the local list and preferences; the toast shows only for a
     * non-empty message.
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

    /**
     * Gives the service newPlaylist while keeping its current track. If the service holds a list
     * that is neither the activity's playlist nor the same list as newPlaylist, nothing is handed
     * over, so other playback is left alone. A service with no list just receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // preserve the active state of the new playlist
                    int newIndex = oldPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // if we don't have a current index for the old playlist, then try to
                        // get the selected item from the service and find that
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            newIndex = newPlaylist.indexOf(selectedItem);
                            if (newIndex == -1) {
                                // in case a new playlist has been downloaded, check by filename
                                newIndex = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copying the player state lets the new list report the same playing, paused or
                // stopped state as the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void restoreScrollPosition() {
        // Activity-private preferences; with no stored value the list scrolls to the top.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row; an empty list reports NO_POSITION and is stored
            // as 0. playlist.playerState must be set, since its name is stored alongside the
            // current index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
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

    private boolean isPlayingPlaylist() {
        // True only when both exist and the service holds the same list; the receivers and the
        // play and pause buttons depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isNewBadHtml(String html) {
        // A null uri is never new. Example: with lastBadHtml "a", "a" gives false and "b" gives
        // true.
        return (html != null) && !html.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Only a StreamStats result carries listener figures; plain TrackInfo leaves the stats
        // text empty.
        final StreamStats stats = info instanceof StreamStats ? (StreamStats) info : null;
        trackInfoTask = null;
        pendingItem = null;
        // Callbacks can arrive from fetch tasks, so the dialog work is posted to the handler; the
        // task and item are cleared first so no second fetch starts.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String extra = "";
                    // Comparing against the instance from StreamStats.empty() means the empty
                    // result skips the stats section.
                    if (stats != null && stats != StreamStats.empty()) {
                        String crlf = System.getProperty("line.separator");
                        String statsString = "";

                        trackTitle = item.title;
                        if (stats.getSongTitle().length() > 0) {
                            // Example: item title "Station" with song "Tune" shows "Station", two
                            // line breaks, then "Tune".
                            trackTitle += crlf + crlf + stats.getSongTitle();
                        }
                        // A non-zero status reads as online; then listeners, peak, maximum and
                        // bitrate follow, each on its own line.
                        statsString += getString(stats.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        statsString += crlf + getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners);
                        statsString += crlf + getString(R.string.metadata_peak_listeners,
                                stats.peakListeners);
                        statsString += crlf + getString(R.string.metadata_max_listeners,
                                stats.maxListeners);
                        statsString += crlf + getString(R.string.metadata_bitrate,
                                stats.bitrate);
                        extra = statsString;
                    } else {
                        trackTitle = item.title;
                    }
                    // Artist, album and year come from a file's tags; a stream has none, so those
                    // sections stay hidden in the dialog.
                    trackShoutcast = extra;
                    trackArtist = info != null ? info.artist : "";
                    trackAlbum = info != null ? info.album : "";
                    trackYear = info != null ? info.year : "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid item, not a live stream, and phone
     * hardware for ringtones only; each failure shows a long toast. Only then does
     * SetRingtoneService receive the item, the playlist folder and the sound type.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range position gives a null item and the could_not_get_selected_item
                // toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio252442.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio252442.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent i = new Intent(Radio252442.this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(i);
                } else {
                    Toast.makeText(Radio252442.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio252442.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio252442.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any value other than the three RingtoneManager types throws; setAsRingtone is only called
     * with those three.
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private boolean hasPhoneHardware() {
        // Assumed true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
        // having no phone.
        boolean hasHardware = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            int phoneType = telManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasHardware = false;
            }
        }
        return hasHardware;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so read-only media is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void setTrackTitle(String text) {
        // Stored before the view lookup so saved state keeps the text even without a view.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showRefreshAction() {
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows the progress; with no menu yet,
            // refreshPending asks onCreateOptionsMenu to do it later.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared in both cases so a stale request is not replayed when the menu is rebuilt.
        refreshPending = false;
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service holds this list. A null trackTitleView, as after
        // playTrack or onStop, makes it fetch the title from the service again.
        if (audioService != null && isPlayingPlaylist()) {
            if (!audioService.hasCurrentTrack()) {
                setTimeText("0:00");
            } else {
                // ensure the title is showing
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // -1 means the service has no position yet and shows as "0:00".
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                boolean playing = audioService.isPlaying();
                if (playing && currentTimeView != null) {
                    // Removing earlier posts first keeps a single one-second progress chain
                    // running.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }

            // ensure the correct button is showing
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The caller's flag only counts while the service holds this list, so other playback shows
        // the play button; exactly one of the two buttons is visible.
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the position each second while the service plays, rescheduling itself on the seek bar
     * or the time view; when playback stops it simply does not repost.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // update again in 1 second
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // update again in 1 second
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // toggles the visibility of the time text while paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows the time when blinkVisible was true and hides it otherwise, then
                // flips the flag.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    private void setTimeText(String text) {
        // Found on first use and cached; a missing view makes the call a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void applyToolbarColor(int color) {
        // -1 means derive the text colour from the toolbar theme; with no theme attribute
        // themeColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        // The accent defaults to the text colour and is replaced by the theme's accent when the
        // toolbar theme exists.
        themeAccentColor = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN tints the button images with the text colour while keeping their shapes.
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls must be inflated before the button lookups, because the play, pause and
        // stop buttons belong to the radio_controls layout.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252442_activity_title);

        ViewStub musicControl = (ViewStub) findViewById(R.id.music_controls);
        if (musicControl != null) {
            musicControl.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from its own layout rather than taking one
            // from the stub.
            musicControl.setInflatedId(ViewStub.NO_ID);
            if (musicControl.inflate() == null) {
                musicControl.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows do not change the RecyclerView's own size, so adapter updates need not relayout
        // its parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when a track info fetch was pending when the activity was saved.
        boolean trackInfoReady = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            trackInfoReady = pendingItem != null;
            trackTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(SAVED_STATE_REFRESH_PENDING);
            needRefresh = savedInstanceState.getBoolean(SAVED_STATE_REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Intent extras are read only on first creation, so a rotation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        // With the manager idle: expandable arrays start a load, and the other arrays are built
        // straight into a playlist. While the manager is busy no new work starts; its broadcast
        // completes the load.
        if (!Radio252442_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio252442_track_types, R.array.Radio252442_track_files);
            if (playlistExpandable) {
                // start loading (or creating) the playlist
                needRefresh = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || trackInfoReady) {
                    // A pending or open track info dialog passes a max age of 0 instead of one
                    // day.
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252442/radio_playlist_75";
                expander = expander.fromResources(this,
                        R.array.Radio252442_track_files,
                        R.array.Radio252442_track_titles,
                        R.array.Radio252442_track_descriptions,
                        R.array.Radio252442_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio252442_track_types, R.array.Radio252442_track_files);
                // Only recomputed on first creation; after recreation the saved values stand.
                needRefresh = playlistExpandable;
            }
            if (Radio252442_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();

        // -1 selects theme-derived colours until onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means no primary colour, so the control background stays as it is; the text colour is
        // passed on, where -1 again means theme colour.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id; onPrepareDialog fills them on each show. OK and
        // cancel on the info dialog clear showingTrackInfo so it is not reopened after recreation.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface alertDialog, int which) {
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog rebuilds it.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private static final String SAVED_STATE_REFRESH_PENDING = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // pendingItem is stored only when set, so a fresh restore reads null and no fetch resumes.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(SAVED_STATE_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise the key
        // is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackYear);
        outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(SAVED_STATE_REFRESH_PENDING, refreshPending);
        outState.putBoolean(SAVED_STATE_REFRESH_ACTION_NEEDED, needRefresh);
        outState.putBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, including a re-show after recreation, so the fetch below
        // starts again for a restored progress dialog.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        title.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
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
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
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
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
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
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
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
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the dialog has laid out
                                // its text.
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

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream is fetched only when its uri is not the last failure;
                    // otherwise empty stats show at once.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {
                                @Override
                                public void onStreamStats(StreamStats stats) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Only IO and parse failures are recorded, so other error
                                    // codes allow a retry of the same stream.
                                    if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                        lastBadHtml = uri;
                                    }
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Radio252442.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            };
                            StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Assets are opened from the playlist folder. Example: folder "radio" and
                        // uri "a.mp3" open "radio/a.mp3"; an empty folder uses the uri alone.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor path = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{path});
                            } catch (IOException ioEx) {
                                ioEx.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(item, StreamStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask remoteTask = new StreamInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Nothing is pending, as after cancellation, so the progress dialog is only
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;
        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the list's index, then, only when the adapter has the item and a service exists, gives
     * the service the list and sends the play action with TRACK_INDEX. Without a service only the
     * index moves.
     */
    private void playTrack(int idx) {
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(idx) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", idx);
            startService(intent);
            // Nulling the cached view makes updatePlaybackUi fetch the title from the service
            // again.
            trackTitleView = null;
            // If not yet bound, the play intent is also bound so onServiceConnected updates the
            // screen; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        String action;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    // Plays the list's current index, or 0 when there is no list.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    action = audioService.getPauseAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    action = audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // While the service holds this list it moves tracks; otherwise only the local
                // index moves and the rows redraw.
                if (isPlayingPlaylist()) {
                    action = audioService.getPreviousAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                break;

            case R.id.next:
                if (isPlayingPlaylist()) {
                    action = audioService.getNextAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                break;

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffle = getPlaybackMode();
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no list the cycle starts
                // from OFF.
                switch (repeat) {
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
                break;
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // The row position is passed as each entry's item id, which onContextItemSelected reads
        // back; the group id selects the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share). Invalid positions get no menu entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                String data = audioItem.title;
                contextMenu.setHeaderTitle(data);

                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            int order = 0;
            // Ringtone also needs phone hardware, the same test setAsRingtone applies.
            if (ringtoneMenuEnabled && hasPhoneHardware()) {
                contextMenu.add(1, position, order, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, order, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, order, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, order, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Pins share as an always-visible action with its icon; otherwise the item is removed.
        if (showShareAction) {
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

        // The refresh item is kept only for expandable lists, and a refresh requested before the
        // menu existed is replayed here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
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
            case R.id.refresh:
                // Saving the scroll first lets refreshList return to the same row after expansion.
                saveScrollPosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so the superclass still sees them.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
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

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.share:
                String text = "";
                // Prefers the service's now-playing text unless it is empty or reads no_track.
                // Example: text "Tune" on a remote item gives the listening_to text for "Tune", a
                // space, then the uri.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    boolean hasAudioTitle = audioTitle != null && audioTitle.length() > 0;
                    if (hasAudioTitle && !audioTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to share, the text names the app instead.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu; -1 goes to the
        // superclass.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Ringtone-type actions first need permission to write system settings;
                    // without it a dialog leads to the settings screen, and onActivityResult
                    // resumes with the storage permission step.
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String text = buildNowPlayingText(shareItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The fetch itself starts in onPrepareDialog, which reads pendingItem.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next, so
                        // the play intent and the playlist load intent stay distinct
                        // PendingIntents.
                        int code = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        Intent launchAudio = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                        launchAudio.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                        launchAudio.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            launchAudio.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
                        }
                        launchAudio.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252442_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            launchAudio.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        }
                        Intent loadPlaylist = Radio252442_PlaylistManager.createLoadIntent(Radio252442.this, "Radio252442_playlist.json");
                        launchAudio.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0));
                        PendingIntent onComplete = PendingIntent.getService(Radio252442.this, code, launchAudio, 0);

                        // The download is handed either to the connected cache service or, without
                        // one, to AudioCacheService through a DOWNLOAD intent with AUTOPLAY,
                        // carrying onComplete in both cases.
                        if (onComplete != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, onComplete);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", onComplete);
                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio252442.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        Intent intent;
                        // Without a connected cache service the download goes through a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the row is the current item of the list the service
                // holds.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    // The current row is stopped first; with a cache service the entry's size is
                    // set to 0 and the rows redraw.
                    boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean shouldRefresh = false;
                    if (isSelected) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                        }
                        shouldRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(position), 0);
                        shouldRefresh = true;
                    }
                    if (shouldRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {

                        Intent intent;
                        // Without a connected cache service the delete goes through a DELETE
                        // intent.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when a guard skipped the action.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If writing is now
        // allowed and a request is pending, the storage permission step continues; otherwise the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    ensureStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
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
        // Marks that a configuration change is in progress until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 come from ensureStoragePermission. An empty result array, as for an
        // interrupted request, or a denial does nothing, and the pending fields are cleared for
        // every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permissionTrackIndex is the playlist position saved by ensureStoragePermission.
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Stores the pending request, then asks to open the system's write-settings screen for this
     * package; its result returns to onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;
        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                            // Any button other than positive, and cancelling, drop the pending
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    private void showMessageDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reconciles cache entries for this playlist with cached files and player state in the
     * background; activity must be set before execute. It returns whether anything changed, and
     * onPostExecute redraws the rows on the main thread unless cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio252442 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            // iterate the playlist and update each cached item
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean autoKeep = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSelected = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem selectedItem = isSelected ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so cancellation in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean selected = item.isSameAs(selectedItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A file only counts when autoKeep is on; with caching
                                    // disabled every cached entry loses its flag. Example: cached
                                    // entry, autoKeep false, so setFlag false and updated.
                                    boolean hasFile = autoKeep && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!hasFile) {
                                        // didn't find the file, so remove the item
                                        activity.audioCacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                } else  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry whose file exists becomes cached; one
                                    // without its file drops back to NONE.
                                    boolean hasFile = autoKeep && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (hasFile) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are re-queued only when autoDownload is on, and
                                // never for live streams or items that are not cacheable.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // still queued, so restart the download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // be sure to update the selection if it isn't selected
                                    if (!isSelected || !selected) {
                                        // A PLAYING or STREAMING entry that is not the service's
                                        // current item is reset to STOPPED.
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current item takes STREAMING, PLAYING or PAUSED from
                            // the player, even without a cache entry; a stopped player leaves it
                            // alone.
                            if (isSelected && selected) {
                                // update state based on current state of player
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, with no player-state
                    // updates.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean hasFile = autoKeep && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!hasFile) {
                                        // didn't find the file, so remove the item
                                        activity.audioCacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // ensure an item is added to hold the file
                                    boolean hasFile = autoKeep && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (hasFile) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // The background result is a Boolean; it is unboxed for the test below.
            Boolean updated = (Boolean) object;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload: EXPANDED expands again, SAVED reloads with a one-day max
        // age, and other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252442_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skips saving while the manager is already saving.
            if (!Radio252442_PlaylistManager.isBusySaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        // Both flags reset so the next onStart binds again.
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
        // Stops the one-second progress chain; cached views are dropped so they are found again
        // after restart.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch and drops the pending item and the service reference before the
        // activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; a null result keeps the later
            // calls guarded.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState audioState = audioService.getState();
                if (audioState == AudioService.PlaybackState.Paused && progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // An empty service gets this list. A service on the same list has its instance
            // adopted, so activity and service share one index and state. A service on another
            // list is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Radio252442.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (Radio252442.this.playlist.isSamePlaylist(playlist)) {
                        Radio252442.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // Consumes autoPlayTrack or pendingRefresh like refreshList, for when the bind
                // finishes after the playlist; unlike there, the service state is not checked.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Preloads "audio_cache.dat" before switching the service to this screen's cache file.
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252442_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            fileCacheTask = null;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshList can restore it.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // bind to Service
        streamMode = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed; the START action carries
        // PLAYER_TYPE 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            String action = "com.mivorio.dev542436.app514676.audio.action.START";
            Intent i = new Intent(action, null, this, AudioService.class);
            i.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // set up receivers
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Registration goes through LocalBroadcastManager, so only broadcasts sent within
                // this process arrive.
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Updates the controls at once when the service is already connected.
        updatePlaybackUi();
    }

    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev542436.app514676.Radio252442.PlaylistManager.action.SAVE",
                null, this, Radio252442_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252442_playlist.json");
        // The manager reads the static current playlist, so it must be set before the service
        // starts.
        Radio252442_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    private boolean canWriteSettings() {
        // Before Android M the write-settings permission is granted at install, so the check
        // returns true there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

}
