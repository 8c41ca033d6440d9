/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * pushing the playlist into the service, sending play, pause, stop and skip intents, and mirroring
 * the service's broadcasts in the buttons, title and elapsed time. The playlist comes from
 * resource arrays or from Radio252338_PlaylistManager, which loads, expands and saves it and
 * reports back by local broadcast. Row context menus carry the row index as item id and the action
 * as group id: track info, share, cache actions, or setting a ringtone after permission steps.
 * onStart binds and registers receivers, and onStop undoes both and saves an expandable playlist.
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
 * This instance is the OnClickListener wired to the play, pause and stop buttons in onCreate. It
 * also implements the row click and row context-menu callbacks of PlaylistAdapter, which
 * refreshPlaylistView builds with this instance passed as its listener arguments.
 */
public class Radio252338 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     * DIALOG_TRACK_URI is the indeterminate progress shown while info is fetched, and preparing it
     * starts the fetch. DIALOG_TRACK_INFO shows the result. The fetch callbacks call removeDialog
     * on the progress id, so the next request builds a fresh one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_URI = 3;

    /**
     * Internal codes for which sound slot a track goes to. setAudioAsSound also uses them as the
     * runtime permission request code, so onRequestPermissionsResult can switch on them. Both
     * places map each code to the matching RingtoneManager TYPE_ constant.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;

    /**
     * Context menu group ids. onCreateItemContextMenu adds entries with the playlist row index as
     * item id. onContextItemSelected uses the group id to choose the action and the item id as the
     * index, so every group value must differ from the others.
     */
    protected static final int MENU_GROUP_TRACK_INFO = 6;
    protected static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;
    protected static final int MENU_GROUP_PULL_FROM_CACHE = 18;
    protected static final int MENU_GROUP_ADD_TO_CACHE = 12;
    protected static final int MENU_GROUP_CANCEL_CACHE = 13;
    protected static final int MENU_GROUP_CACHE_ITEM_AND_PLAY = 11;
    protected static final int MENU_GROUP_PLAY_CACHED_ITEM = 15;
    protected static final int MENU_GROUP_STREAM_ITEM_AND_PLAY = 14;
    private static final int MENU_GROUP_STOP_CONTENT = 17;
    private static final int MENU_GROUP_PAUSE_CONTENT = 16;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SHARE = 4;

    private static boolean enabled = true;
    /**
     * Static helper consulted by isParentReachable with the key "material". It is shared by every
     * instance of this activity.
     */
    private static ParentChecker activityHelper = new ParentChecker();

    private int toolbarColor;
    private String statusText;

    /**
     * Set from the binder in audioConnection and cleared in onDestroy. While it is null, most
     * controls and menu actions do nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache entries; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState only while
     * the dialog is showing, and it is reset to 0 whenever new info is displayed.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text the info dialog shows. The fetch callbacks write them,
     * onSaveInstanceState saves them and onCreate reads them back, so a dialog recreated after
     * rotation shows the same content. An empty or null artist, album, year, shoutcast or
     * description hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is under way. It is saved as
     * "GettingTrackInfo", and onCreate treats a restored value as a track info dialog being
     * restored. When onCreate then loads the playlist file, it passes a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it. Each
     * completion path clears it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose stats fetch ended with an I/O or parse error.
     * isNewFailureUrl compares against it, so that stream's info dialog opens with empty stats
     * instead of fetching again. It is written from the fetch listener and persisted under
     * "LastBad7Html".
     */
    volatile String lastFailedUrl;

    /**
     * True when the playlist is produced by Radio252338_PlaylistManager rather than built directly
     * from resource arrays. It decides whether onStop saves the list and whether onRestart reloads
     * or re-expands it. It is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start row 0 once both the playlist and the service are available. onCreate resets
     * it to false.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, whose expanded action view shows that the playlist is being expanded.
     * It is null until onCreateOptionsMenu runs, and also when the menu drops the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu then starts the
     * progress. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is true for an expandable playlist.
     */
    private boolean refreshActionNeeded;
    /**
     * True while the info dialog is on screen; its OK button or cancel clears it. It is saved so
     * onCreate knows a dialog is being restored.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private TrackInfoLoader cacheSupport;

    /**
     * Looked up in resetProgress and dropped in onStop. While it is null, position updates go only
     * to the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo, and it is passed when building
     * the fallback share text.
     */
    int themeColor = -1;
    /**
     * Carry a sound request across the permission steps, which finish later in a dialog callback,
     * onActivityResult or onRequestPermissionsResult. -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Text and icon tint for the controls, replaced by applyThemeColor. This initial value stays
     * if no toolbar theme is found.
     */
    private int currentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. serviceBinding
     * is set before each bindService call so onStart does not bind again while a connection is
     * pending. onStop clears it only when the service was bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. With these initial values only the track info and share
     * entries appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;

    /**
     * Visibility that the blinker's next tick applies.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so it posts to the main thread's looper. The fetch callbacks use
     * it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row to start once the service is ready, read from the "AutoPlayTrack" extra only on a fresh
     * start, so recreation does not start it again. -1 means none. It is consumed by
     * onServiceConnected or refreshPlaylistView, whichever first runs with both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles playlists. If the service holds a
     * non-empty list that is the same playlist, the activity adopts the service's instance so
     * index and state match. If the service holds none or an empty one, the local list is pushed
     * in. A different non-empty playlist in the service is left alone. Pending auto-play requests
     * run afterwards.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            hasTimeDisplay();
            updateNowPlayingUi();

            // A paused service on this playlist makes the elapsed time blink, matching what
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(usesAudioCache());
                        usesAudioCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(usesAudioCache());
                }
                usesAudioCache();

                // A specific requested row wins over the first-track request. The row path clears
                // both requests, so a later reconnection does not restart playback.
                if (autoPlayTrack >= 0) {
                    // Service is open now, so play or resume requested track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                    return;
                }
                if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Tracks the cache service. Cache menu actions use the bound instance when present and fall
     * back to started-service intents otherwise.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;

            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252338_cache.dat");
            usesAudioCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSupport = null;
            usesAudioCache();
        }
    };

    // Toggles the elapsed time view on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        // Each tick applies timeVisible and then flips it. Starting from false, the first tick
        // hides the time, the next shows it, and so on. stopBlinking forces it visible afterwards.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Refreshes the elapsed time from the service once per second. It reschedules itself only
     * while the service reports playing, so the chain ends by itself after pause or stop. A
     * position of -1 shows "0:00". It posts on the seek bar when one is cached and on the time
     * view otherwise. updateNowPlayingUi removes pending copies before posting, so only one chain
     * runs.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio252338.this.progressUpdater, 1000L);
                    }
                    return;
                }
                hasTimeDisplay();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio252338.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Non-empty album, artist and year are joined in that
     * order, in parentheses after the title: title "Song", album "Live" and year "1999" give
     * "Song (Live, 1999)". Remote items get a space and their URI appended. Without a title only
     * the URI is used, and with neither an empty string goes into the format. The result always
     * passes through R.string.listening_to.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example with no album: artist "A" and year "2001" give "Song (A, 2001)", and a
                // year alone gives "Song (2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    String text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }

                if (audioItem.isRemote()) {
                    // The title is non-empty in this branch, so a remote item gets one space
                    // between the text and its URI.
                    result = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    result = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Stores the request first, because the rationale dialog and the permission callbacks finish
     * later and read these fields. If storage write permission is missing, it asks for it with the
     * internal type as request code. Otherwise it passes the track to setTrackAsRingtone with the
     * matching RingtoneManager type and clears the request. The context menu reaches it once
     * canWriteSettings holds, and onActivityResult reaches it again after the settings screen.
     */
    private void setAudioAsSound(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType still equals type here, so the
                                        // request code matches the direct request below.
                                        ActivityCompat.requestPermissions(Radio252338.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // The pending fields stay set here, because onRequestPermissionsResult reads
                // pendingTrackIndex before clearing both.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {

            // Permission has already been granted
            switch (type) {
                case RINGTONE_TYPE_RINGTONE:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RINGTONE_TYPE_NOTIFICATION:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case RINGTONE_TYPE_ALARM:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read "Radio252338_playlist.json" and passes the maximum
     * age it accepts. The answer arrives as PLAYLIST_LOADED, which installs the list, or as
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.action.LOAD", null,
                this, Radio252338_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252338_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Completion for live stream stats. The fetch state is cleared at once. The dialog work is
     * posted to the main-thread handler: it removes the progress dialog, builds the info text from
     * the stats, resets the scroll offset and shows the info dialog.
     */
    private void onStreamInfoLoaded(final AudioItem item, final StreamStats stats) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_URI);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailureUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and separately to the service's playlist,
     * which can be another instance. It then stores the mode name under "PLAYLIST_MODE"; commit
     * writes synchronously. Menu items pass null for a silent change, and the shuffle button
     * passes a message that is shown as a toast.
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

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode. The service gets it through setRepeatMode, the local playlist
     * gets it directly, and the name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds the info text for live streams and for items without tag data. With real stats, two
     * line separators join the item title and the current song, so "Station" and "Tune" give
     * "Station", a blank line, then "Tune". The stats block lists online state (a status of 0
     * means offline), listeners, peak, maximum and bitrate. Null stats or the empty stats instance
     * leave only the item title. Artist, album and year are blanked, which hides those sections.
     */
    private void setTrackInfo(AudioItem item, StreamStats stats) {
        String shoutcastText;
        if (stats != null && stats != StreamStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument.
     * cancelListener covers back presses and touches outside, so every way out ends the pending
     * request.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * show means the service is playing. It is forced to false unless this playlist is the
     * service's, so a different list playing still shows the play button. Exactly one of play and
     * pause ends up visible. The buttons are looked up lazily because they live in the inflated
     * controls.
     */
    private void updatePlayPauseButtons(boolean show) {
        show = show && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean hasSeekBar() {
        return false;
    }

    /**
     * False without a bound cache service or with a null or empty name. Otherwise it checks for a
     * file at the path the service gives for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True only for a non-null URI that differs from lastFailedUrl. Example: after "U" fails, a
     * later request for "U" returns false and the dialog shows empty stats, while "V" is still
     * fetched. A null URI also returns false.
     */
    private boolean isNewFailureUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Explains the need for the permission. On OK it opens the system screen that grants
     * WRITE_SETTINGS to this package, with request code 50, and onActivityResult resumes the
     * request. The negative button or a cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // If the service already holds the activity's current playlist, the new list is
                // handed over without moving its index. Otherwise, a different playlist in the
                // service ends the method with the service untouched. For the same playlist, the
                // service's current track is located in the new list.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service plays. Otherwise the playing item is searched for in the new list,
                    // first as the same item and then by URI. Example: the service plays URI "U"
                    // at old index 2, and the new list has "U" at 5, so the new list's current
                    // index becomes 5. With no match, the new list keeps its index.
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Try the same item first, then the same URI
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, so saveListState later stores
                // the real state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so repeated toggles replace the text instead of queueing several messages.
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

    private static boolean hasTimeDisplay() {
        return true;
    }

    /**
     * -1 derives the text color from the toolbar theme attribute; with no such theme, the previous
     * currentColor stays. secondaryColor is the theme's accent computed against currentColor. The
     * color tints play, pause and stop and colors the title and elapsed time. onCreate calls this
     * with -1, and onToolbarSwatchReady calls it with the swatch color.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                currentColor = textColor;
            }
        } else {
            currentColor = textColor;
        }

        secondaryColor = currentColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), currentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in order, and each failure shows a long toast and stops: no mounted external
     * storage, no playlist, an invalid index, a live stream, or a ringtone request on a device
     * without a phone radio. A passing item is sent to SetRingtoneService with the playlist folder
     * and the type. The service reports through the RINGTONE_SET or ERROR broadcast.
     */
    private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily; before the controls exist, the text is dropped.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean hasNowPlayingDisplay() {
        return true;
    }

    /**
     * Selects the row in the local list and reads the item from the adapter. It pushes the
     * playlist into the service and starts the play action with the index as a started-service
     * intent, so playback does not depend on the binding. Clearing trackTitleView makes
     * updateNowPlayingUi fetch the title again, since it sets the title only when no view is
     * cached. Without a service or an item nothing is sent. If not yet bound it binds, and
     * onServiceConnected refreshes the UI.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(pos);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", pos);
                startService(intent);
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * statusText keeps the shown title for the instance state and for comparisons with the
     * no_track string.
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

    private static boolean usesAudioCache() {
        return false;
    }

    /**
     * Repeat mode of the current list, or OFF when there is no list or the list has none.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to the label used in toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three TYPE_ constants.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int strId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(strId);
    }

    private static String getEventName() {
        String base = "Radio";
        return base.toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist. A descriptor with the fixed name, the current shuffle
     * mode and the owning class is handed to the manager through its static setter. The EXPAND
     * intent then tells the manager which resource arrays to read and to save to
     * "Radio252338_playlist.json" afterwards. The refresh progress runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status hides it. Repeat mode is OFF here, but the receiver replaces it
     * with the activity's mode when the list arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252338_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio252338/radio_playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio252338_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252338_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252338_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252338_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252338_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252338_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and later swaps its playlist, then restores the saved
     * scroll position. With a service present it runs pending auto-play. A requested row, or row
     * 0, starts only if the service is stopped, or paused on a different list, so a paused copy of
     * this list is not restarted. Example: autoPlayTrack 3 with the service paused on this same
     * list plays nothing and resets autoPlayTrack to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252338));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistInService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistInService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirstTrack) {
                boolean playlistInService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistInService)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayFirstTrack = false;
        }
    }

    /**
     * Preferences file that holds the shuffle and repeat mode names.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence is the local playlist's mode, then the service's mode, then SEQUENTIAL. A local
     * playlist whose mode is null returns null.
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
     * Scrolls to the row that saveListState recorded in this activity's own preferences, or to row
     * 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, storing 0 when findFirstCompletelyVisibleItemPosition
     * returns -1, plus the playlist's state and current index. It runs from onPause and before a
     * refresh, so the rebuilt list reopens at the same spot.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * Stopping can leave the time hidden mid-blink, so the view is forced visible. Nothing happens
     * before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service's playlist is the same playlist as the local one, whatever the
     * playback state. Most UI updates and receivers check this so that another playlist's playback
     * is not shown here.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate grant for system settings, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having a radio, so only a device that reports
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh progress by expanding the item's action view. If the menu has not been
     * created yet, it defers to onCreateOptionsMenu instead.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu isn't ready yet, so start the progress once it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a later menu creation does not start the progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Runs only while this playlist is the service's. The title comes from the service only when
     * no title view is cached, which playTrack and onStop arrange. A playing service restarts the
     * progress chain, removing any pending copy first so two chains never overlap.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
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

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist object goes to the manager through its static setter before the SAVE intent,
     * which names only the file. The PLAYLIST_SAVED answer needs no action.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.action.SAVE", null,
                this, Radio252338_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252338_playlist.json");

        Radio252338_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * Negative indexes, such as an adapter's no-position value, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries use the row index as item id. Track info appears whenever the row has an item, and
     * the ringtone entry also needs a phone radio. An invalid index produces no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252338_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the settings screen opened by requestWriteSettingsPermission. If
     * the grant now holds and a request is pending, setAudioAsSound runs again and continues with
     * the storage permission check. If the grant does not hold, the pending request is dropped.
     * All codes are also passed on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setAudioAsSound(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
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
     * Play pushes the local playlist into the service and starts it at the list's current index.
     * Prev and next go to the service when it holds this playlist; otherwise they only move the
     * local selection and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat
     * cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF, each step with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, row 0 is requested.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles the row context menu, where the item id is the row index. Track info stores the item
     * and shows the progress dialog, whose preparation starts the fetch. Sound entries need the
     * system settings grant first and then the storage permission. Every group handled here
     * returns true even when nothing could be done. An id of -1 or an unknown group falls through
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;

        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            if (groupId == MENU_GROUP_TRACK_INFO) {
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_URI);
                    }
                }
                return true;
            }

            switch (groupId) {
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAudioAsSound(RINGTONE_TYPE_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, id);
                        }
                    }
                    return true;

                case MENU_GROUP_SET_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAudioAsSound(RINGTONE_TYPE_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, id);
                        }
                    }
                    return true;

                case MENU_GROUP_SET_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAudioAsSound(RINGTONE_TYPE_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, id);
                        }
                    }
                    return true;

                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String shareText = describeNowPlaying(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                // Builds a PendingIntent for AudioService's play action. It carries the index,
                // player type, playlist id, manager prefix, an optional title, and a second
                // PendingIntent that reloads "Radio252338_playlist.json". This goes to the cache
                // service with autoplay requested. Each PendingIntent gets a fresh code from
                // RequestCodes.next(), since PendingIntents with matching intents and the same
                // code are shared. Live streams and non-downloadable items are skipped.
                case MENU_GROUP_CACHE_ITEM_AND_PLAY:
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            String title = audioItem.title;

                            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", id);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
                            }

                            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio252338_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio252338_PlaylistManager.createLoadIntent(this, "Radio252338_playlist.json");
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;

                // Queues a download through the bound cache service. When the service is not
                // bound, it sends a DOWNLOAD intent with autoplay off.
                case MENU_GROUP_ADD_TO_CACHE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    return true;

                // Cancelling needs the bound cache service; without it nothing happens.
                case MENU_GROUP_CANCEL_CACHE:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;

                case MENU_GROUP_STREAM_ITEM_AND_PLAY:
                case MENU_GROUP_PLAY_CACHED_ITEM:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only when the row is this playlist's current track inside the
                // service. For any other row they do nothing.
                case MENU_GROUP_PAUSE_CONTENT:
                    if (audioService != null && playlist != null) {
                        boolean playlistInService = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (playlistInService) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;

                case MENU_GROUP_STOP_CONTENT:
                    if (audioService != null && playlist != null) {
                        boolean playlistInService = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (playlistInService) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;

                // When the row is the service's current track, playback stops first. The track's
                // cache size is then set to 0 through the bound service, and the rows are redrawn.
                // Without a bound cache service, only a playing track is stopped.
                case MENU_GROUP_PULL_FROM_CACHE:
                    if (audioService != null && playlist != null) {
                        boolean removed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            // The track is playing, so stop it before removing it
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(id), 0);
                            }
                            removed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(id), 0);
                            removed = true;
                        }
                        if (removed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                // Deletes the cached copy through the bound service, or with a DELETE intent when
                // the service is not bound.
                case MENU_GROUP_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    return true;

                default:
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, and the
     * recycler and its layout manager exist before refreshPlaylistView can run. Saved state
     * restores the track info text, the flags and the title.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252338_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // A restored in-progress request counts as restoring the info dialog, which changes
            // the maximum age used for the load below.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Read only when there is no saved state, so a recreated activity does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;

        // When the manager is not busy, an expandable playlist is loaded from file and arrives
        // later by broadcast. Any other playlist is built at once from the four resource arrays,
        // with the current shuffle mode and repeat OFF.
        if (!Radio252338_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252338_track_types, R.array.Radio252338_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                loadPlaylistFromFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio252338/radio_playlist_0";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Radio252338_track_files, R.array.Radio252338_track_titles,
                        R.array.Radio252338_track_descriptions, R.array.Radio252338_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // While the manager is busy, a fresh start recomputes expandability and recreation
                // keeps the saved flags. A running expansion shows the refresh progress.
                playlistExpandable = refreshActionNeeded = Playlist.isExpandable(this, R.array.Radio252338_track_types, R.array.Radio252338_track_files);
            }

            if (Radio252338_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Ensures volume rocker controls content volume instead of ring volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the controls take their color from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs. Closing the info dialog by OK or cancel clears
     * showingTrackInfo, so it is not restored after rotation. Cancelling the progress dialog
     * cancels a running fetch, forgets the pending item and removes the dialog, so the next
     * request builds a fresh one. With no fetch running, cancelling only closes it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_URI:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_URI);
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
     * When shareActionVisible is set, the share item is always shown as an action with its icon;
     * otherwise it is removed. The refresh item stays only when refreshActionNeeded is set, and a
     * progress request made before the menu existed starts now. Otherwise refreshMenuItem is
     * nulled, so showRefreshAction defers again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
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

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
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

    /**
     * Cancels a running info fetch and drops the service reference before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items. The shuffle entries leave handled false, so the superclass
     * also sees them, and the repeat entries count as handled only with a playlist. Refresh saves
     * the list position before expanding, so the rebuilt list reopens there.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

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

            // The share text comes from the first source that yields text. First is the service's
            // now-playing text, unless it is empty or equals no_track, with a remote item's URI
            // appended after a space. Next is the local current item through describeNowPlaying,
            // and last the app name. Example: "Jazz" playing from a remote item with URI "U" gives
            // listening_to of "Jazz", then a space and "U".
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    // A remote station may be playing; if so, put a link to it at the end
                    AudioItem currentStreamItem = audioService.getCurrentItem();
                    if (currentStreamItem != null && currentStreamItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentStreamItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeNowPlaying(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playlist state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Prepares a managed dialog each time it is shown. Each of the info dialog's five sections
     * shows only with non-empty text, and an empty title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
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

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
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

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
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

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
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

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Restore the scroll position once the dialog has been laid out
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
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
                }
                break;

            // Preparing the progress dialog starts the fetch. A managed dialog recreated after
            // rotation, with pendingTrackInfoItem restored in onCreate, therefore fetches again.
            // Live streams use StreamInfoTask2 for server stats; if the URI is the last failure,
            // empty stats are shown at once.
            case DIALOG_TRACK_URI:
                final AudioItem requestedItem = pendingTrackInfoItem;
                if (requestedItem != null) {
                    if (requestedItem.type.isLiveStream()) {
                        if (isNewFailureUrl(requestedItem.uri)) {
                            pendingTrackInfoItem = requestedItem;

                            StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {

                                @Override
                                public void onStreamStats(StreamStats stats) {
                                    onStreamInfoLoaded(requestedItem, stats);
                                }


                                @Override

                                public void onError(String uri, int code) {

                                    // Only I/O and parse errors mark the URI as failed; other
                                    // error codes leave it to be tried on the next request. In
                                    // every case the progress dialog is removed and a toast is
                                    // shown.
                                    if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {

                                        lastFailedUrl = uri;

                                    }

                                    infoTask = null;

                                    pendingTrackInfoItem = null;

                                    removeDialog(DIALOG_TRACK_URI);

                                    Toast.makeText(Radio252338.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

                                }

                            };

                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{requestedItem.uri});
                            return;
                        }
                        onStreamInfoLoaded(requestedItem, StreamStats.empty());
                        return;
                    }

                    // Other items get tag info. Assets go through AssetInfoTask on an asset file
                    // descriptor, and everything else through StreamInfoTask on the URI.
                    pendingTrackInfoItem = requestedItem;

                    TrackInfoListener listener = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // A null result gives empty fields, and an empty or null title falls
                            // back to the playlist item's title. The dialog work is posted to the
                            // main handler.
                            final String title = info != null ? info.title : "";
                            final String album = info != null ? info.album : "";
                            final String artist = info != null ? info.artist : "";
                            final String year = info != null ? info.year : "";
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_URI);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : requestedItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = requestedItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                    };

                    if (requestedItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoTask = assetInfoTask;

                        try {
                            String dataPath = requestedItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: a folder "music" and URI "a.mp3" give "music/a.mp3". A null
                            // or empty folder uses the URI alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + dataPath : dataPath;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // Show whatever the playlist itself knows about the track
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_URI);
                                        setTrackInfo(requestedItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    StreamInfoTask metaInfoTask = new StreamInfoTask(listener);
                    infoTask = metaInfoTask;
                    metaInfoTask.execute(new String[]{requestedItem.uri});
                    return;
                }

                // With no pending item, the progress dialog is removed in a posted runnable, which
                // runs after showDialog has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_TRACK_URI);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the internal type from setAudioAsSound. A grant sends the pending row to
     * setTrackAsRingtone with the matching RingtoneManager type; a denial or an empty result does
     * nothing. The pending fields are cleared for every code, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case RINGTONE_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed on return. An EXPANDED status starts a new
     * expansion, SAVED reloads the file, and any other status leaves it to the manager.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252338_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here match the reads in onCreate. The scroll offset is written only while the info
     * dialog is showing; otherwise no offset is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        state.putString("LastBad7Html", lastFailedUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        state.putBoolean("NeedRefreshAction", refreshActionNeeded);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless it is already bound or binding, and registers the three local
     * receivers. Each null check keeps a second onStart without an onStop from registering twice.
     * The final UI refresh uses whatever service reference is still held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this,
                    AudioService.class);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * releases what onStart took: cache task, blinking, binding, receivers and the progress chain.
     * The cached title view and seek bar are dropped so they are looked up again; this also makes
     * updateNowPlayingUi refresh the title.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written to Radio252338_playlist.json unless the manager is
        // already saving or expanding it.
        if (playlistExpandable && !Radio252338_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        stopBlinking();

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Called once the toolbar colors are known, so the music controls can match them.
     *
     * @param toolbarcolor the color of the toolbar, or -1 if unknown
     * @param textColor    the color to use for text and icons on the controls
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarcolor, int textColor) {
        // -1 keeps the controls' background. The text color is applied in every case, and a text
        // color of -1 makes applyThemeColor fall back to the theme.
        if (toolbarcolor != -1) {
            toolbarColor = toolbarcolor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Turns playlist manager results into the local playlist. LOADED and EXPANDED adopt the
     * manager's list, keep the activity's current repeat and shuffle modes, sync it with the
     * service and redraw. NOT_LOADED falls back to a full expansion. ERROR hides the refresh
     * progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // list. A service without a playlist counts as a match and receives the new list.
                boolean playlistInService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The loaded list carries its own modes, and the activity's current modes override
                // them.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio252338_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    // A loaded list is saved back; an expanded one is not, because the EXPAND
                    // request already asked the manager to save after expanding.
                    savePlaylistToFile();

                    if (playlistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasSeekBar();
                    hasTimeDisplay();
                    updateNowPlayingUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    usesAudioCache();
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the playlist was not loaded then expand it
                expandPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistInService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio252338_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (playlistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    usesAudioCache();
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update once the playlist is saved
            } else if ("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
        }
    }

    /**
     * Reflects AudioService broadcasts in the controls, and ignores all of them unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button with zero progress. Stopped
                // resets progress, shows play and blanks the title unless it already reads
                // no_track. Playing refreshes the time and restarts the progress chain. Paused
                // shows play and starts blinking. Every state change then redraws the rows.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        updateNowPlayingUi();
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

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                } else {
                    hasTimeDisplay();
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                hasNowPlayingDisplay();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text while the service is stopped
                // becomes empty, unless the title is null or already reads no_track. Example:
                // stopped, with title "Jazz" and new text "News", the title becomes empty.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Nothing to update when the track changes
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(intentAction)) {
                String message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the audio cache entries of the playlist in line with the cache files and the playback state
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist and services the task reads. It must be set before execute,
         * since every step goes through it.
         */
        Radio252338 owner;

        /**
         * For each playlist item with a cache entry, a cached flag is cleared when caching is off
         * or the file is gone. A DOWNLOADED entry without the flag gets it if the file exists, and
         * otherwise drops back to NONE. A QUEUED entry is downloaded again when auto download is
         * on. A PLAYING or STREAMING entry for anything but the service's current item becomes
         * STOPPED. The service's current item then gets STREAMING, PLAYING or PAUSED, and a
         * stopped service leaves it alone.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean changed = false;

            if (playlist != null && owner.audioCacheService != null) {
                boolean canUseCache = CacheSettings.isCacheEnabled();
                boolean canAutoCache = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean playlistInService = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = playlistInService ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            boolean audioInService = audioItem.isSameAs(currentItem);

                            if (owner.audioCacheService.hasEntry(trackUri)) {
                                // Track is in audio cache dictionary
                                CacheItem cacheItem = owner.audioCacheService.getItem(trackUri);

                                if (cacheItem.cached) {
                                    if (!(canUseCache && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setFlag(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseCache && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setFlag(trackUri, true);
                                    } else {
                                        owner.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (canAutoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Restart the queued download
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistInService || !audioInService)) {
                                    owner.audioCacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (playlistInService && audioInService) {
                                AudioCacheService service;
                                CacheItem.CacheState playState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        service = owner.audioCacheService;
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = owner.audioCacheService;
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = owner.audioCacheService;
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(trackUri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached-flag and DOWNLOADED reconciliation runs.
                    // The loop stops early when the task is cancelled.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            if (owner.audioCacheService.hasEntry(trackUri)) {
                                // Track is in audio cache dictionary
                                CacheItem cacheItem = owner.audioCacheService.getItem(trackUri);

                                if (cacheItem.cached) {
                                    if (canUseCache && owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setFlag(trackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseCache && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setFlag(trackUri, true);
                                    } else {
                                        owner.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the task was not cancelled and some entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
