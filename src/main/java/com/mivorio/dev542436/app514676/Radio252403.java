/*
 * Shows one radio playlist in a RecyclerView and acts as the front end for AudioService, which
 * does the playing, and AudioCacheService, which keeps downloaded copies of tracks. Playlist
 * loading, expansion and saving go through Radio252403_PlaylistManager. The activity sends it
 * intents, and the finished list comes back through the manager's static current-playlist slot,
 * signalled by local broadcasts. Receivers and the audio service binding are set up in onStart and
 * torn down in onStop, so UI updates only arrive between those two calls. Context-menu actions
 * that set a ringtone first get write-settings access and then storage permission, and
 * pendingPermissionCode and pendingTrackIndex carry the request across those asynchronous answers.
 * The track-info dialog starts a background lookup when it is prepared, and its contents are kept
 * in instance state so they survive recreation.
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
 * The activity itself is the click listener for the transport buttons and also the adapter's
 * item-click and context-menu listener, which is why refreshPlaylistView passes this three times
 * when it builds the PlaylistAdapter.
 */
public class Radio252403 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means the accent colour has not been read yet; onCreate fills it from AppInfo only while
     * it is still -1, and the value is later passed to AppInfo.getAppName when building share
     * text.
     */
    int appAccentColor = -1;

    private static boolean defaultEnabled = true;
    /**
     * Starts as STREAM but is replaced in every onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A running cache synchronisation pass; onStop cancels it with interruption and drops the
     * reference so a stopped activity never redraws from it.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private MenuItem refreshMenuItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The last text handed to setTitleText, kept even when the title view is not found; it is
     * saved in instance state and compared with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;

    /**
     * True when the track resources call for expansion through the playlist manager; it decides
     * whether onStop saves the list, whether onRestart reloads it and which load path onCreate
     * takes.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are available;
     * onServiceConnected and refreshPlaylistView each consume it and reset it to false.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra, -1 when none; it wins over
     * autoPlayPending and is reset to -1 by whichever of onServiceConnected or refreshPlaylistView
     * first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean configChanging;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The list shown on screen; after onServiceConnected finds the service holding the same list,
     * this field points at the service's instance so both share one current index.
     */
    private Playlist playlist;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null because the activity can run before the binding completes.
     */
    private AudioService audioService;
    /**
     * URI of the last live stream whose info lookup failed with an I/O or parse error; volatile
     * because it is written from a lookup callback and read on the UI thread, and it is saved in
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * The running track-info lookup; the progress dialog's cancel listener and onDestroy cancel
     * it, and showTrackInfo and the track listener clear it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched; when it is non-null in saved state, onCreate treats the
     * lookup as still underway, which forces a fresh playlist load with a zero maximum age.
     */
    AudioItem trackInfoItem;
    private TrackInfoLoader pendingCache;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied when
     * onPrepareDialog fills the description.
     */
    int trackInfoScrollY;
    /**
     * The track* strings are the contents of the track-info dialog: showTrackInfo or the track
     * listener fills them, onPrepareDialog reads them, and any that are empty hide their section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True while the track-info dialog should be shown; its OK and cancel handlers reset it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * These codes serve twice: as the runtime-permission request code and as the key
     * onRequestPermissionsResult switches on to choose the ringtone type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Activity-result code for the system write-settings screen opened by requestWriteSettings.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids; each item's id holds the list position, so onContextItemSelected
     * knows both the action (from the group) and the row (from the id).
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_DELETE = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_STOP_AND_CLEAR = 18;
    private static final int GROUP_CLEAR_DOWNLOAD = 19;

    /**
     * -1 in both pending fields means no ringtone request is waiting; every answer path, whether
     * granted, denied or cancelled, resets them to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set when a refresh animation is asked for before the options menu exists;
     * onCreateOptionsMenu replays the animation, and the flag survives recreation through instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Background colour from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * themeColor and toolbarTint start from a fixed colour constant and are replaced by
     * applyToolbarColor, which onCreate calls with -1.
     */
    private int themeColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called; onStart checks both so it never issues a second bind while one is in
     * flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The three sound-setting entries start off and sharing starts on; onCreateItemContextMenu and
     * onContextItemSelected both check these flags, so a disabled entry is neither shown nor acted
     * on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on each blink tick so the elapsed-time view alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Bundle keys for onSaveInstanceState and onCreate; each saved value is read back under the
     * same key.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids for the activity's managed dialogs: showDialog creates each one through onCreateDialog
     * and refreshes it through onPrepareDialog, and removeDialog discards it so the next show
     * rebuilds it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private View trackInfoView;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread; showTrackInfo relies on this when lookup callbacks arrive.
     */
    private final Handler handler = new Handler();

    /**
     * Binding callbacks for AudioService. On connect the activity adopts or hands over the
     * playlist, refreshes the now-playing area and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The service comes from the binder's serviceRef; the blocks below check audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Fills in the now-playing title and time; this only has an effect when the service's
            // list is this one.
            updateNowPlaying();
            // If paused, start the blinker
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Without a playlist yet, nothing is handed over and any auto-play request stays
            // pending for refreshPlaylistView to run after the list arrives.
            if (playlist != null && audioService != null) {
                // If the active playlist is an older version, use the updated one
                Playlist current = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this playlist with auto-play off,
                // so binding alone never starts playback.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds a different playlist it is left alone, so
                    // another screen's playback keeps going.
                    if (playlist.isSamePlaylist(current)) {
                        // Active playlist is the same list - update it
                        playlist = current;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                }
                // Auto-play a requested track
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService; the cache file is preloaded first and then switched
     * to this activity's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252403_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clears the pending info loader with the binding, so it cannot be used against a
            // disconnected cache service.
            pendingCache = null;
        }
    };
    private Toast toast = null;

    /**
     * Starts the track at an adapter position. The playlist's current index is set first, so the
     * list handed to the service already points at the chosen track, and the same position travels
     * in the TRACK_INDEX extra. If the adapter has no item there or the service is not bound,
     * nothing is started, but the index change stays.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        // The item is looked up through the adapter, so position must be an adapter position; the
        // context-menu and item-click paths both supply one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            // Hand the playlist to the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Make sure the audio service is started by this app
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
            // startService keeps the service running on its own instead of only while bound, and
            // it delivers the play action with the track index.
            startService(serviceIntent);
            // Make sure now playing stuff is displayed
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind, and onServiceConnected then
            // refreshes the display; when already bound the display is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Only the ringtone, notification
     * and alarm types are accepted, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Lowercases the fixed prefix, so the result is always "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252403_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. The expander
     * is built and stored in the manager's static slot before the service starts, and its result
     * comes back as a PLAYLIST_EXPANDED or ERROR broadcast, either of which stops the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.Radio252403.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252403_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252403/radio_playlist_54";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Shuffle comes from getPlaylistMode so the user's choice survives expansion; repeat is
        // reset here, but PlaylistManagerReceiver puts back the repeat mode the old list had.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio252403_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252403_track_files);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252403_track_titles);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252403_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252403_track_types);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252403_playlist.json");
        // Asks the manager to write the expanded list to Radio252403_playlist.json, the same file
        // that loadPlaylist reads.
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist and then runs any pending auto-play. The adapter is created on
     * first use and reused afterwards with the new list. Auto-play only starts a track when the
     * service is stopped, or when it is paused on a different playlist. For example, with
     * autoPlayTrack 2 and the service paused on this same list, nothing plays and the request is
     * still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252403));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the last scroll position
        restoreScrollPosition();
        // Without a bound service the request stays pending, and onServiceConnected runs it when
        // the binding completes.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else {
                    if (audioService.isPaused()) {
                        if (!isCurrent) {
                            playTrack(autoPlayTrack);
                        }
                    }
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else {
                    if (audioService.isPaused()) {
                        if (!isCurrent) {
                            playTrack(0);
                        }
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Private preferences under a fixed file name, holding the PLAYLIST_MODE and REPEAT_MODE names
     * written below.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode from the local playlist first, then from the service, and falls back
     * to SEQUENTIAL when neither exists.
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
     * Applies a shuffle mode to the local playlist and to the service's playlist (which may be the
     * same object) and stores its name in preferences. A toast appears only for a non-empty
     * message, so the options-menu callers, which pass null, change the mode silently.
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
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is on disk before the method
                // returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and onto the local playlist field, is
     * stored by name, and is announced only when the message is non-empty.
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
     * One Toast is reused, so a quick series of mode changes replaces the visible text instead of
     * queueing several toasts.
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

    /**
     * Reads the row saved by saveListState from this activity's own preferences; with nothing
     * saved it scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
    }

    /**
     * Records the first fully visible row and, when a playlist exists, its player state name and
     * current index. When no row is fully visible (an empty list, or one row taller than the
     * screen), NO_POSITION is stored as 0. Nothing is saved before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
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
     * True whenever the service holds this same playlist, judged by isSamePlaylist rather than by
     * playback state, so a paused or stopped service on this list also counts. Receivers, buttons
     * and progress updates all use it as their gate.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * A background of -1 means no swatch colour, so the controls keep their colour; the title
     * colour is passed on, and -1 there makes applyToolbarColor fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    /**
     * Below Android M the write-settings permission does not exist, so the answer there is always
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as a
     * phone. The ringtone menu entry and setRingtone both depend on this.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text from an item. A title comes first, followed by the non-empty artist, album
     * and year joined by commas in parentheses; for example, title Song, album X and year 1999
     * with no artist give "Song (X, 1999)". Remote items have a space and the URI appended.
     * Without a title the URI alone is used. The result is always wrapped in the listening_to
     * template.
     */
    private String describeItem(AudioItem item) {
        String descrip = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                descrip = trackName;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present, so a bare title such as "Song" stays unadorned.
                if (includeArtist || includeAlbum || includeYear) {
                    descrip += " (";
                    if (includeArtist) {
                        descrip += artist;
                        if (includeAlbum) {
                            descrip += ", " + album;
                        }
                        if (includeYear) {
                            descrip += ", " + year;
                        }
                    } else {
                        if (includeAlbum) {
                            descrip += album;
                            if (includeYear) {
                                descrip += ", " + year;
                            }
                        } else if (includeYear) {
                            descrip += year;
                        }
                    }
                    descrip += ")";
                }
                if (item.isRemote()) {
                    if (descrip.length() > 0) {
                        descrip += " ";
                    }
                    descrip += item.uri;
                }
            } else {
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    descrip = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, descrip);
    }

    /**
     * The trackIndex argument is the list position picked in the context menu, and it is handed
     * on to setRingtone as the position. The request code picks the kind of sound. Both are
     * stored in the pending fields so the asynchronous permission answer can resume the request.
     */
    private void requestStorageAndSetRingtone(int requestCode, final int trackIndex) {
        // Stored before any check, so the rationale dialog and the asynchronous permission result
        // can both resume the same request.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to the real permission request, reusing
                        // the stored code so onRequestPermissionsResult picks the right sound
                        // type.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio252403.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands one list item to SetRingtoneService to become a ringtone, notification or alarm sound.
     * Checks run in this order: external storage mounted, a playlist exists, the position is
     * valid, the item is not a live stream, and, for ringtones only, the device has telephony. The
     * first failing check shows a long toast and returns.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        // An out-of-range position gives a null item, and that case is reported by the null check
        // below.
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        } else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service gets the item, the playlist folder and the sound type.
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    /**
     * Finishes a storage-permission request started by requestStorageAndSetRingtone, using the
     * stored track index. A cancelled request delivers empty result arrays, so the length test
     * keeps the code from reading past them. Codes this class does not own go to the superclass.
     * The pending fields are cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the write-settings screen: if access is now granted and a request is stored, the
     * storage-permission step is resumed with it; if access is still missing, the stored request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both stored values must be set; a -1 in either means the request was already
                // cancelled.
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetRingtone(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Explains why write-settings access is needed; the positive button opens this package's
     * system write-settings screen, whose result arrives in onActivityResult under
     * REQUEST_WRITE_SETTINGS. The code and position are stored first so that step can resume.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI scopes the settings screen to this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * One click listener serves both buttons and tells them apart by which, while the cancel
     * listener covers back-press and outside touches, which fire no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The time view is looked up lazily and cached; onStop does not clear this cache, but it does
     * clear the title view and seek bar.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is remembered and saved in
     * instance state even when the title view is absent.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Each tick applies the current visibility flag and then flips it; starting from false, the
     * first tick hides the time and the next one shows it. The paused state starts the timer, and
     * preparing, playing, stopping and onStop stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes elapsed time once a second while the service reports playing. A position of -1 is
     * shown as 0:00. The runnable posts itself again only while playing, so pausing or stopping
     * ends the chain after one last update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // When a seek bar has been found it is updated as well, and the next tick is
                // posted through it instead of the time view.
                if (seekBar != null) {
                    // Update the seekbar; if there is none, show the time
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // If still playing, continue updating
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Show the time
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    // If still playing, continue updating
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Tints the play, pause and stop icons and the title and time text. A textColor of -1 asks for
     * the toolbar theme's text colour; if that theme is not defined, themeColor keeps its earlier
     * value. toolbarTint is then derived from the same theme's accent, with themeColor passed as
     * the second argument.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                themeColor = textColor;
            }
        } else {
            themeColor = textColor;
        }
        // Starts from themeColor so the tint is defined even when no toolbar theme exists.
        toolbarTint = themeColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows exactly one of play and pause. playing counts only when the service's list is this
     * one; for example, a service playing another screen's list still leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to load Radio252403_playlist.json if it is no older than maxAgeMillis. The
     * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist; a maximum
     * age of 0 is what onCreate passes when track info is being shown or restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.Radio252403.PlaylistManager.action.LOAD", null,
                this, Radio252403_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
                "Radio252403_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Expands the refresh item as a progress indicator. Before the options menu exists there is no
     * item, so the request is remembered and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if there is one and always clears the replay flag, so a stopped
     * refresh is not restarted when the menu is rebuilt.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Negative positions, such as the RecyclerView NO_POSITION value of -1, are ignored.
     */
    @Override
    public void onItemClick(int adapterPosition) {
        if (adapterPosition < 0) {
            return;
        }
        // Play the selected track
        playTrack(adapterPosition);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the adapter position, which
     * onContextItemSelected reads back. An invalid position produces no entries at all. The
     * track-info entry needs a real item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        if (playlist != null) {
            // Check for valid position
            if (!playlist.isValidIndex(adapterPosition)) {
                return;
            }
            // Create the context menu
            AudioItem item = playlist.getItem(adapterPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, adapterPosition, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, adapterPosition, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, adapterPosition, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(GROUP_ALARM_SOUND, adapterPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(GROUP_SHARE, adapterPosition, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Puts the current playlist into the manager's static slot and then starts a SAVE for the same
     * file that loadPlaylist reads; the slot must be filled before the service starts so the save
     * sees this list.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.Radio252403.PlaylistManager.action.SAVE", null,
                this, Radio252403_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
                "Radio252403_playlist.json");
        Radio252403_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping its current track. If
     * the service's list is neither this activity's old list nor the same playlist as the new one,
     * nothing changes. Otherwise the old index is checked against the service's current item and,
     * if they disagree, the item is looked up in the new list by item and then by URI. For
     * example, when the playing track moved from row 4 to row 5, the new list gets index 5.
     */
    private void updateActivePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service already holds the very list this activity holds, the index step
                // is skipped and only the player state is copied below.
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the current track of the service's list
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // Sanity-check the index - make sure it points to the same track
                    if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldIndex = newPlaylist.indexOf(currentItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // An index not found in the new list (-1) is not applied, and the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // Copies the service's playback state onto the new list, so rows drawn from it
                // show the right play or pause state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no list, in which case the new list is handed over
            // as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. Broadcasts are dropped whenever the
     * service's list is not this one, judged by isSamePlaylist, so a paused list of this screen
     * still gets updates. After any state change the adapter redraws every row so the per-row
     * state indicators follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only handle broadcasts while this playlist is playing
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // valueOf accepts nothing else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing resets progress to 0:00, shows the service's now-playing text and
                    // the pause button, and ends any blinking left over from a pause.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stop the blinker and show the time
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped is the one state that looks up the seek bar when it is not cached,
                    // so progress is reset to 0 even right after onStop cleared the field.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no-track text,
                        // so that text stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        // Make sure the blinker is stopped
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinking time display; the timer
                    // is stopped again by the next preparing, playing or stopped state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTitleText(nowPlaying);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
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
     * Handles playlist manager results. Loaded and expanded lists both come from the manager's
     * static slot. Each keeps the repeat and shuffle modes of the list it replaces and is passed
     * to updateActivePlaylist and the list view. A not-loaded result falls through to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should follow the new list is decided before the local
                // playlist is replaced: it follows when it has no list, or when its list matches
                // the one about to be replaced.
                boolean listIsActive = false;
                if (audioService != null) {
                    Playlist listPlaylist = audioService.getPlaylist();
                    if (listPlaylist == null || listPlaylist.isSamePlaylist(playlist)) {
                        listIsActive = true;
                    }
                }
                // The old repeat mode is read before the swap, with OFF used when there is no list
                // or no mode.
                Playlist.RepeatMode currentRepeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffle = getPlaylistMode();
                Playlist loadedList = Radio252403_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    // The manager hands the loaded list over through its static current-playlist
                    // slot rather than through the intent. Repeat and shuffle keep the modes read
                    // just above.
                    playlist = loadedList;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    updateActivePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is written back so the saved file matches what is on screen;
                    // the expanded branch below has no such call because expandPlaylist already
                    // asked the manager to save after expanding.
                    savePlaylist();
                    if (listIsActive) {
                        // listIsActive is only true when audioService was non-null at the check
                        // above, so the service is present here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // A paused service on this list restarts the blinking time display, because
                    // the UI was just rebuilt from the new list.
                    updateNowPlaying();
                    // If paused, start the blinker
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist was not found, so expand it
                expandPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean listIsActive = false;
                if (audioService != null) {
                    Playlist listPlaylist = audioService.getPlaylist();
                    if (listPlaylist == null || listPlaylist.isSamePlaylist(playlist)) {
                        listIsActive = true;
                    }
                }
                Playlist.RepeatMode currentRepeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffle = getPlaylistMode();
                Playlist loadedList = Radio252403_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    updateActivePlaylist(playlist);
                    refreshPlaylistView();
                    if (listIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops whether or not the manager slot held a list.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev542436.app514676.Radio252403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.Radio252403.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expansion
                    // error stops the refresh animation, and other statuses leave the UI as it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles AudioCacheService entries with files on disk and with the service's playback, and
     * returns true when any entry was changed so onPostExecute can redraw the list. With a bound
     * audio service it also starts queued auto-downloads and marks the current track's live state;
     * without one it only does the file checks. It reads the activity through owner.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio252403 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both settings are read once per pass, so a change made mid-pass takes effect on
                // the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheAuto = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    AudioItem currentItem;
                    // When the service is playing another list, no item here is current, so every
                    // PLAYING or STREAMING mark in this list is reset below.
                    boolean listIsActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    if (listIsActive) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    // Cancellation is checked before each item, so cancelling from onStop ends the
                    // loop at the next row.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // An entry flagged as cached but whose file is missing, or any
                                // cached entry while caching is disabled, loses the flag, because
                                // validFile stays false whenever cacheEnabled is false.
                                if (cacheItem.cached) {
                                    boolean validFile = false;
                                    if (cacheEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getCachePath(cacheItem.fileName));
                                        validFile = file.exists();
                                    }
                                    if (!validFile) {
                                        owner.audioCacheService.setFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = false;
                                    if (cacheEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getCachePath(cacheItem.fileName));
                                        validFile = file.exists();
                                    }
                                    if (validFile) {
                                        owner.audioCacheService.setFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // The state is read from the cacheItem fetched at the top of this
                                // row.
                                CacheItem.CacheState newCacheState = cacheItem.state;
                                // With auto-download on, queued entries start downloading when the
                                // item is downloadable and not a live stream.
                                if (cacheAuto && newCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if (newCacheState == CacheItem.CacheState.PLAYING || newCacheState == CacheItem.CacheState.STREAMING) {
                                    if (!listIsActive || !isCurrentItem) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // Only the service's current item in the active list goes on to the
                            // playback-state update.
                            if (!listIsActive || !isCurrentItem) {
                                continue;
                            }
                            // Playing becomes STREAMING or PLAYING depending on how the service
                            // plays; paused becomes PAUSED; a stopped service leaves the entry as
                            // it is.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean validFile = false;
                                    if (cacheEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getCachePath(cacheItem.fileName));
                                        validFile = file.exists();
                                    }
                                    if (!validFile) {
                                        owner.audioCacheService.setFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = false;
                                    if (cacheEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getCachePath(cacheItem.fileName));
                                        validFile = file.exists();
                                    }
                                    if (validFile) {
                                        owner.audioCacheService.setFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService acsTemp = owner.audioCacheService;
            }
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object resultBool) {
            // The result is the Boolean from doInBackground; a cancelled task or a pass that
            // changed nothing leaves the list as it is.
            if (!isCancelled() && (Boolean) resultBool) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the transport and indicator buttons. Play hands this list to the service and sends
     * the play action with the current index, or 0 without a playlist. Pause and stop just forward
     * the action. Previous and next move only the local index when the service is not on this
     * list. Shuffle toggles and repeat cycles, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track index and player type both go with the play intent so the service
                    // starts the right track.
                    serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // With no bound service isPlayingThisPlaylist is false, so previous and next fall
                // into the local branch and only move the highlighted row without starting
                // playback.
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.next) {
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                String text;
                // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        text = getString(R.string.audio_shuffle_is_on);
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, text);
                        break;
                    default:
                        text = getString(R.string.audio_shuffle_is_off);
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String text;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode
                // counts as OFF.
                switch (repeatMode) {
                    case OFF:
                        text = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                        break;
                    case ONE_TRACK:
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                        break;
                    case ALL_TRACKS:
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, text);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Fills the track-info fields for a live stream and shows the dialog. It is called from lookup
     * callbacks, so the work is posted to the main-thread handler. The progress dialog is removed
     * first. Artist, album and year are blanked so those sections hide. The lookup references are
     * cleared at once so a cancel cannot touch a finished task.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final Runnable handlerRunnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String streamStats = "";
                    // With no stats the dialog shows only the item title, and the stream section
                    // stays hidden because streamStats is still empty.
                    if (stats == null || stats == StreamStats.empty()) {
                        trackTitle = item.title;
                    } else {
                        String sep = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            // A current song title is placed under the station title with one
                            // blank line between them, which is why the separator is added twice.
                            trackTitle = item.title + sep + sep + stats.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Any non-zero status counts as online.
                        String onlineStatus = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, stats.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, stats.bitrate);
                        // The five stat lines are joined with the platform line separator into a
                        // single block for the stream section.
                        streamStats = onlineStatus + sep
                                + currentListeners + sep
                                + peakListeners + sep
                                + maxListeners + sep
                                + bitrate;
                    }
                    trackShoutcast = streamStats;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            };
            handler.post(handlerRunnable);
        }
    }

    /**
     * Runs the row action chosen in the context menu: the group picks the action and the item id
     * is the row position. Each sound type first needs write-settings access, then storage
     * permission, and only then goes to setRingtone. Every group handled here returns true, even
     * when a guard stopped the action, so the selection is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Items created without a row position carry -1 and go to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null) {
                        trackInfoItem = listItem;
                        // Showing the progress dialog is what starts the lookup, because
                        // onPrepareDialog launches it for DIALOG_GETTING_TRACK_INFO.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Without write-settings access the user is sent to the settings screen first,
                    // and onActivityResult resumes with the same code and position.
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettings(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareContextEnabled) {
                    Intent intent = null;
                    int msgResId;
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(position);
                        if (listItem != null) {
                            String shareText = describeItem(listItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            msgResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        msgResId = R.string.error_no_playlist;
                        Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads a track and plays it when the download finishes. The play intent carries
            // the index, player type, playlist id, manager prefix and, when present, the title. It
            // also carries a PendingIntent that reloads the saved playlist, so the service can
            // rebuild the list. Two separate request codes keep the two PendingIntents distinct.
            // The bound cache service receives it directly; otherwise a DOWNLOAD intent starts the
            // cache service.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams qualify, and anything else
                    // is silently ignored.
                    if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = listItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            // The playlist id is added only when a list exists.
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252403_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio252403_PlaylistManager.newLoadIntent(this, "Radio252403_playlist.json");
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(listItem.uri, false, true, playPendingIntent);
                            } else {
                                // Unbound fallback: the same request goes as a DOWNLOAD action
                                // intent with AUTOPLAY set and the play PendingIntent attached.
                                Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", listItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null) {
                        // Same eligibility as download-and-play; no PendingIntent is needed
                        // because nothing plays afterwards.
                        if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                            Intent cacheIntent;
                            if (audioCacheService != null) {
                                audioCacheService.download(listItem.uri);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", listItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            case GROUP_DELETE:
                // Needs a bound cache service; there is no intent fallback for this group.
                if (playlist != null && audioCacheService != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null) {
                        audioCacheService.cancelDownload(listItem.uri);
                    }
                }
                break;
            case GROUP_PLAY:
            case GROUP_RESUME:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this list is the service's and the row is its current
            // track, so a menu opened on another row does nothing.
            case GROUP_PAUSE:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrent) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;
            case GROUP_STOP:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrent) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;
            // Uses the bound cache service when there is one, and otherwise sends a DELETE action
            // intent for the item's URI.
            case GROUP_CLEAR_DOWNLOAD:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(listItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", listItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Stops playback when the row is the current track of the active list, and resets the
            // cache entry's size to 0. For other rows only the size is reset, and only with a
            // bound cache service. The list redraws only when something was done.
            case GROUP_STOP_AND_CLEAR:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen: inflates the radio controls, wires the buttons and the list, restores
     * saved state, and then either asks the manager for the playlist or builds it straight from
     * resources. The launch intent's auto-play index is read only on a fresh start, so recreation
     * does not replay it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio252403_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The stub is replaced by the radio controls layout; NO_ID leaves the inflated root
            // with the id it has in that layout.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsInflated = controlsStub.inflate();
            if (controlsInflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The button fields can only be null here, because nothing earlier in the object's life
        // assigns them; the null checks also cover a layout without a given button.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        boolean restoringTrackInfo;
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that content changes never resize the view itself, so
        // it can skip a layout pass on updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (appAccentColor == -1) {
            appAccentColor = AppInfo.getAccentColor(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A saved item means a lookup was interrupted by recreation; the lookup is started
            // again when the restored dialog is prepared.
            restoringTrackInfo = (trackInfoItem != null);
            trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        // AutoPlay track
        Intent autoIntent = getIntent();
        // Only a fresh launch reads the auto-play extra; a recreated activity keeps -1.
        if (autoIntent != null && savedInstanceState == null) {
            autoPlayTrack = autoIntent.getIntExtra("AutoPlayTrack", -1);
            autoIntent.getBooleanExtra("fromNotification", false);
        }
        // Forced off here, so only an explicit AutoPlayTrack index starts playback on open.
        autoPlayPending = false;

        // When the manager is already loading, for example after recreation mid-load, no second
        // request is made; the result still arrives through PlaylistManagerReceiver.
        if (!Radio252403_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252403_track_types, R.array.Radio252403_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, computed in int arithmetic, which holds it
                // with room to spare, and then widened to long.
                long maxAgeMillisecs = (1000 * 60 * 60 * 24) * 1; // 1 day
                // While track info is shown or being restored, 0 is passed as the maximum age
                // instead of one day.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252403/radio_playlist_54";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio252403_track_files,
                        R.array.Radio252403_track_titles,
                        R.array.Radio252403_track_descriptions,
                        R.array.Radio252403_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the saved flags are already restored, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252403_track_types, R.array.Radio252403_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running gets its progress indicator back; the request is replayed
            // once the menu exists.
            if (Radio252403_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the text colour from the toolbar theme until a swatch colour arrives in
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * Builds the options menu. Share is forced into the action bar with its icon, or removed. The
     * refresh item is kept and captured only for expandable lists. A refresh requested before the
     * menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Creates the managed dialogs. The track-info view is kept in trackInfoView so onPrepareDialog
     * can fill it and onSaveInstanceState can read its scroll. Both the OK button and cancelling
     * clear showingTrackInfo, so a later recreation does not reopen the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The progress dialog is indeterminate because the lookups report no progress.
                ProgressDialog fetchDialog = new ProgressDialog(this);
                dialog = fetchDialog;
                fetchDialog.setMessage(getString(R.string.getting_track_info));
                fetchDialog.setIndeterminate(true);
                fetchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the running lookup and removes the dialog, so the
                        // next showDialog builds a new one and starts a new lookup through
                        // onPrepareDialog; with no running task the cancel leaves the dialog as it
                        // is.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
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
     * Called each time a managed dialog is shown, including when a dialog is restored after
     * recreation. For track info it fills the five sections and hides any that are empty. For the
     * progress dialog it starts the matching lookup, whose callbacks later dismiss it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the flag is set and the dialog view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String trackTitleText = trackTitle;
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackTitleText == null || trackTitleText.length() <= 0) {
                        trackTitleText = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(trackTitleText);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist == null || trackArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearEntry = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear == null || trackYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearEntry != null) {
                        yearEntry.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearEntry != null) {
                        yearEntry.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastEntry = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastEntry != null) {
                        shoutcastEntry.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastEntry != null) {
                        shoutcastEntry.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied only in this branch, when a description is
                        // shown, and it is posted so it runs after the dialog has laid out its
                        // text.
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
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // An item restored from saved state lands here too, so a lookup cut short by
            // recreation starts again.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI matches the last failed lookup skips the network and gets
                    // the empty stats, which show the title alone.
                    if (isDifferentFromLastBad(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {
                            @Override
                            public void onStreamStats(StreamStats streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // A failed lookup (ERROR_IO and ERROR_PARSE) records this URI, so
                                // the next request for the same stream skips the network lookup.
                                if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                    // Remember the stream so its info isn't requested again
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, null);
                            }
                        };
                        // The task is kept in infoTask so cancelling the progress dialog or
                        // destroying the activity can stop it.
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // Handles the result for stored files and non-live streams. Album, artist and
                    // year come from the lookup. The stream stats and description are set empty,
                    // so those two sections are hidden. A null result ends in an error toast
                    // instead of the dialog.
                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            infoTask = null;
                            trackInfoItem = null;
                            if (info == null) {
                                showToast(getString(R.string.error_could_not_get_selected_item));
                            } else {
                                String descrip = "";
                                String album = info.getAlbum();
                                String artist = info.getArtist();
                                String year = info.getYear();
                                trackTitle = item.title;
                                trackAlbum = album;
                                trackArtist = artist;
                                trackYear = year;
                                trackShoutcast = "";
                                trackDescription = descrip;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        }
                    };
                    // Bundled assets are read through a file descriptor from the asset manager;
                    // other URIs go to StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String fileString = item.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed; for example folder "music"
                            // and URI "a.mp3" open "music/a.mp3".
                            if (!(playlistFolder == null || "".equals(playlistFolder))) {
                                fileString = playlistFolder + "/" + fileString;
                            }
                            AssetFileDescriptor descriptor = this.getAssets().openFd(fileString);
                            assetTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                Runnable handlerRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(getString(R.string.error_could_not_get_selected_item));
                                    }
                                };
                                handler.post(handlerRunnable);
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Compares a stream URI with lastBadHtml; a null URI counts as not different, so it also skips
     * the lookup.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Handles the options menu. Handled items return true, and all others, including the two
     * shuffle items, also go to the superclass. Share builds its text from the service's
     * now-playing text, then from the current playlist item, and falls back to the app name.
     * Refresh saves the list position before asking for expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only ever shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item is left to the superclass.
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
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                String nowPlaying = "";
                // With a current track, its now-playing text is wrapped in the listening_to
                // template unless it is empty or the no-track string, and a remote stream's URI is
                // appended after a space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying == null
                            || nowPlaying.length() <= 0
                            || nowPlaying.equals(getString(R.string.no_track))
                            ) {
                        nowPlaying = "";
                    } else {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playingStream = audioService.getCurrentItem();
                    if (playingStream != null && playingStream.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += playingStream.uri;
                    }
                } else if (playlist != null) {
                    // Without a service track, the playlist's current item is described, provided
                    // an index is set.
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlaying = describeItem(playlist.getCurrentItem());
                    }
                }
                // When no text could be built, the share names the app instead.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list reopens at the same row.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list position on every pause, so restoreScrollPosition has a recent value even
     * when the activity is not recreated.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before a configuration-change teardown; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup item, the last failed stream, the dialog contents and flags, the status
     * text and the refresh flags. The dialog's scroll is read from the live view only while track
     * info is showing; otherwise no scroll is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds to AudioService unless already bound or binding, and registers
     * the three local receivers. Each receiver is created only when its field is null, which pairs
     * with onStop nulling them, so receivers are never registered twice. The now-playing area is
     * refreshed at the end.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                // The START action with player type 3 is used only to bind; BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so a broadcast has to match both the
            // action and this category.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252403.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252403.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252403.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Only expandable lists refresh after a restart. A saved manager status of EXPANDED expands
     * again, SAVED reloads with the one-day limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!playlistExpandable) {
            return;
        }
        AdManager.refresh();
        PlaylistStatus status = Radio252403_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            long maxAgeMillisecs = (1000 * 60 * 60 * 24) * 1; // 1 day
            loadPlaylist(maxAgeMillisecs);
        }
    }

    /**
     * Refreshes the title, time and play/pause buttons from the service, but only when its list is
     * this one. The title is written only while trackTitleView is null, which happens after
     * playTrack or onStop clears it, so it does not overwrite newer text from broadcasts. A
     * position of -1 shows 0:00.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                // Show the timer
                int pos = audioService.getPosition();
                String timeText = null;
                if (pos != -1) {
                    timeText = TimeFormatter.format(pos);
                } else {
                    timeText = "0:00";
                }
                setTimeText(timeText);
                // If still playing, continue updating the time
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Any queued progress tick is removed before posting a new one, so
                        // repeated calls keep a single once-a-second chain instead of starting
                        // extra ones.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Undoes onStart. It saves an expandable list unless a save is already running and cancels the
     * cache pass. It stops blinking and progress updates, unbinds, and unregisters the receivers.
     * Both binding flags and the receiver fields are reset so the next onStart binds and registers
     * again. Cached title and seek-bar views are dropped and looked up again later.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio252403_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a refresh indicator is not replayed when the menu
        // is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled before super.onDestroy so its callbacks do not try to show a
        // dialog on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        // Clearing the service reference makes later callbacks see no service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container that onCreate filled.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
