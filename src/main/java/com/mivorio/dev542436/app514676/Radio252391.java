/*
 * Shows a radio playlist in a RecyclerView and plays it through a bound AudioService, keeping the
 * on-screen controls in step with the service through local broadcasts. The playlist is either
 * built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio252391_PlaylistManager, whose results arrive as broadcasts and go to the service while it
 * holds the same list. onCreate builds the views and starts the load, onStart binds the service
 * and registers the receivers, and onStop saves an expandable list, unbinds and unregisters, so
 * playlist, audioService and the pending auto-play fields are shared across these callbacks. Row
 * context menus add track-info dialogs, sharing, cache actions and setting a track as a ringtone,
 * notification or alarm sound through a chain of permission prompts.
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
 * The activity is its own listener for the control buttons and for the adapter's row clicks and
 * row context menus, so button taps, row taps and menu creation all land in onClick, onItemClick
 * and onCreateItemContextMenu below.
 */
public class Radio252391
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Named preferences file opened by getPrefs; setRepeatMode and setShuffleMode write
     * REPEAT_MODE and PLAYLIST_MODE into it. It is a different store from the activity-private one
     * from getPreferences, which holds the list position.
     */
    private static final String PREFS_FILE = "com.mivorio.dev542436.app514676.AudioActivity";
    /**
     * Keys in the activity-private store from getPreferences; saveListPosition writes both, and
     * restoreListPosition reads back only the list index, defaulting to 0.
     */
    private static final String P_TRACK_INDEX = "currentTrack";
    private static final String P_LIST_INDEX = "listIndex";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so the track-info texts,
     * the dialog's scroll offset, the status line and the refresh flags survive recreation.
     */
    private static final String SI_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SI_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SI_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SI_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SI_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SI_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SI_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SI_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SI_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SI_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SI_STATUS_TEXT = "StatusText";
    private static final String SI_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SI_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SI_PL_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Values 1 to 3 serve both as the type passed to setAsSound and as the runtime permission
     * request code, so onRequestPermissionsResult can map a code straight back to a ringtone type.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_ALARM = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettings, matched
     * in onActivityResult; it lies outside 1 to 3, so it never collides with a sound type.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo, and the share fallbacks pass it
     * to AppInfo.getAppName.
     */
    int appAccentColor = -1;
    private static boolean defaultEnabled = true;

    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters and nulls it, so repeated onStart calls never register a second receiver.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Receives the audio service's local broadcasts registered in onStart and mirrors them into
     * the seek bar, the time text, the title and the play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extra;
            int position;
            // Broadcasts cover whatever list the service holds, so events are dropped unless that
            // list is this screen's; otherwise playback started from another list would drive
            // these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                extra = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException when the STATE extra is not a
                // constant name and NullPointerException when it is missing, so the sender must
                // always supply a valid name.
                switch (AudioService.PlaybackState.valueOf(extra)) {
                    // A track is loading: show its text, switch to the pause button, stop the
                    // paused-time blink and force the time visible because the blink may have left
                    // it hidden, then reset the position to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // updatePlayerUi restarts the once-a-second progressUpdater, which stops
                        // re-posting itself as soon as playback is not running.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Blinking the time is the paused cue; the blink is stopped again on
                        // Preparing, Playing, Stopped and in onStop.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // onStop drops the cached seekBar, so it is looked up again here before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it is not already the no-track text, so
                        // that message stays visible after a stop.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws all rows, so they bind again against the new service
                // state.
                RecyclerView.Adapter adapter = Radio252391.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, giving "0:00"; both branches
                    // update the time text, and only the first also moves the seek bar.
                    position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                extra = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track string. Otherwise, when the service is
                // stopped and the title shows anything but that string, the title is blanked; for
                // example a stopped service with "Station A" on screen gets "" instead of the new
                // text.
                if (extra == null || extra.length() == 0) {
                    extra = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    extra = "";
                }
                setTrackTitle(extra);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the current title in place.
                extra = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (extra != null) {
                    setTrackTitle(extra);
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
     * Same lifecycle as audioReceiver: created and registered in onStart when null, unregistered
     * and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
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

    /**
     * Same lifecycle as audioReceiver: registered in onStart when null, unregistered and nulled in
     * onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces this screen's
     * list, a failed load falls back to expanding from resources, and an expand error stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playingThis;
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, because afterwards the comparison would
                // be against the new object; a service with no playlist counts as this list, so
                // the loaded list is handed over then too.
                playingThis = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle are read from the list about to be replaced, so the loaded
                // list inherits the in-memory modes; shuffle falls back through getPlayMode to the
                // service's mode and then to SEQUENTIAL.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                // The manager passes the list through its static current-playlist holder; null
                // leaves this screen's list and state untouched.
                Playlist loaded = Radio252391_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Repeat keeps the current list's mode on every load, whatever was saved under
                    // REPEAT_MODE.
                    playlist.repeatMode = repeatMode;
                    // The shuffle mode read before the swap overwrites the loaded list's own
                    // shuffle mode as well.
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current index and player state onto the new list before
                    // refreshList shows it, so the list shown next carries the service's position.
                    syncWithServicePlaylist(playlist);
                    Radio252391.this.refreshList();
                    // savePlaylist also puts this list into the manager's static holder before
                    // starting the save.
                    Radio252391.this.savePlaylist();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        // playerType is set to 3 wherever this screen hands a list to the service,
                        // the same value it sends as the PLAYER_TYPE extra.
                        audioService.playerType = 3;
                    }
                    Radio252391.this.updatePlayerUi();
                    // Blinking is restarted when the service is still paused on this list,
                    // matching the handling of a Paused broadcast.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev542436.app514676.Radio252391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No saved list could be loaded, so the list is rebuilt from the resource
                    // arrays; expandPlaylist also shows the refresh progress.
                    Radio252391.this.expandPlaylist();
                } else {
                    // Same hand-over as PLAYLIST_LOADED but without a save here, since the expand
                    // request set SAVE_AFTER_EXPANDING, and without a player UI update; the
                    // progress is hidden even when no list came back.
                    if ("com.mivorio.dev542436.app514676.Radio252391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        playingThis = audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                        Playlist.ShuffleMode shuffleMode = getPlayMode();
                        Playlist loaded = Radio252391_PlaylistManager.getCurrentPlaylist();
                        if (loaded != null) {
                            playlist = loaded;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncWithServicePlaylist(playlist);
                            Radio252391.this.refreshList();
                            if (playingThis) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                        }
                        Radio252391.this.hideRefreshItem();
                    } else {
                        if ("com.mivorio.dev542436.app514676.Radio252391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.mivorio.dev542436.app514676.Radio252391.PlaylistManager.broadcast.ERROR".equals(action)) {
                                // PlaylistStatus.valueOf throws IllegalArgumentException on an
                                // unknown name; only ERROR_EXPANDING changes anything, by stopping
                                // the refresh progress.
                                String statusName = intent
                                        .getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                                if (statusName != null) {
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                                    switch (status) {
                                        case ERROR_EXPANDING: {
                                            Radio252391.this.hideRefreshItem();
                                            break;
                                        }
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
     * The list shown in the RecyclerView; null until built in onCreate or delivered by the
     * manager. After onServiceConnected it can be the very object the service holds, so index
     * changes then affect both.
     */
    private Playlist playlist;

    /**
     * Set from the binder on connect and cleared only in onDestroy, so it stays set after onStop
     * unbinds; serviceBound tells whether the binding is live.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from connection until onStop or a disconnect; serviceBinding is set
     * when bindService is issued so onStart does not bind twice, and onStop clears both only when
     * bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Connection shared by onStart and playTrack; its connect callback updates the controls,
     * adopts or hands over the playlist and runs any pending auto-play.
     */
    private ServiceConnection playConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; every step below checks audioService for null
            // before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // When bound, we set the playlist and auto-play if we have one.
            if (playlist != null && audioService != null) {
                Playlist curPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list that is the same list, this screen
                // adopts the service's object and points the adapter at it, so both share index
                // and state; a different list is left alone. With no list or an empty one the
                // service gets this screen's list. Auto-play is switched off on both hand-over
                // paths.
                if (curPlaylist != null && curPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(curPlaylist)) {
                        playlist = curPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(curPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An AutoPlayTrack index from the launch intent is played once and reset to -1;
                // failing that, a pending load plays track 0. Unlike refreshList, this path plays
                // whatever state the service is in.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistLoad = false;
                } else if (pendingPlaylistLoad) {
                    playTrack(0);
                    pendingPlaylistLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * The last stream URL whose statistics fetch failed with an I/O or parse error; isNewUrl
     * compares against it so that URL is not fetched again, and it is saved in the bundle. Being
     * volatile, a write from any thread is seen at once.
     */
    volatile String lastBadUrl;
    /**
     * Inflated each time onCreateDialog builds dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;
    /**
     * Scroll offset of the info dialog's content, saved while the dialog shows and reset to 0 for
     * each newly fetched info.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched, non-null from the context-menu request until the fetch
     * ends, fails or is cancelled. It is saved in the bundle, and a non-null value on restore
     * makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy;
     * null when idle.
     */
    TrackInfoTask infoFetchTask;
    private TrackInfoLoader cacheBinding;
    private boolean cacheBound;
    /**
     * When null, the cache actions in onContextItemSelected fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * On connect it calls preload with the shared cache file name and then switchTo with this
     * screen's own file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.preload("audio_cache.dat");
            cacheService.switchTo("Radio252391_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Carry a ringtone-type request across the confirm dialog, the runtime permission prompt and
     * the system settings screen; -1 in both means none, and every exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True while the info dialog should show; set by showTrackInfo, cleared by its OK button or a
     * cancel, checked by onPrepareDialog before filling the view, and saved in the bundle.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by dialog 2, filled by showTrackInfo and restored from the bundle; a null or
     * empty field hides its section.
     */
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;

    String trackInfoTitle;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu keeps the refresh action; while null, showRefreshItem records
     * the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * A pending request to show the refresh progress, applied when the menu is next created and
     * saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps the refresh action; set true when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Looked up lazily; onStop drops seekBar and trackTitleView so fresh lookups follow, and
     * updatePlayerUi rewrites the title only while trackTitleView is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * One toast is reused, so a new message replaces the text on screen instead of queueing
     * another toast.
     */
    private Toast toast = null;

    /**
     * Replaced by applyThemeColor; defaultColor tints the control icons and colours the title and
     * time.
     */
    private int defaultColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Null or empty messages are ignored; the toast is created on first use with blank text and
     * reused afterwards.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A main of -1 means take the text colour of the toolbar theme when that theme attribute
     * resolves, otherwise main is used as given; for example onToolbarSwatchReady(bg, -1) keeps
     * the theme colour. The accent colour is then computed from the toolbar theme with that colour
     * as fallback.
     */
    private void applyThemeColor(int main) {
        if (main == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            defaultColor = main;
        }
        accentColor = defaultColor;
        int toolbarThemeId = ThemeUtils
                .getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils
                    .getThemedContext(this, toolbarThemeId), defaultColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, so only their shapes take the colour;
        // missing views are skipped.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(defaultColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(defaultColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int screenRotation = -1;
    /**
     * Track index from the launch intent to play once the service and list are ready; -1 means
     * none.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, the first point where service and list are ready plays track 0; it is cleared
     * after being acted on.
     */
    private boolean pendingPlaylistLoad;
    private int toolbarColor;
    private boolean showShareItem = true;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing; compared against
     * the no-track string and saved in the bundle.
     */
    private String statusText;

    /**
     * Created with the activity on the main thread, so posted runnables run there; used to remove
     * or show dialogs after the current call returns.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Visibility to apply on the next blink tick; each tick flips it.
     */
    private boolean blinkVisible = false;
    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks are skipped while currentTimeView is null; callers set the view visible
            // themselves after stopping the timer, since the last tick may have hidden it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Gates for the context-menu entries; ringtone, notification and alarm start disabled and
     * share starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Polls the service position once a second and re-posts itself only while it plays, so the
     * loop ends by itself at pause or stop and a new one starts only from updatePlayerUi. A
     * position of -1 goes to the seek bar unchanged while the time shows "0:00"; it posts on the
     * seek bar when there is one, else on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Radio252391.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Radio252391.this.setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Radio252391.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Radio252391.this.setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * One static checker shared by every instance; isParentReachable asks it with "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252391_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Gives "radio_event": "Radio" plus "_event", lowercased.
     */
    private static String analyticsEventName() {
        return ("Radio" + "_event").toLowerCase();
    }

    /**
     * Builds the "listening to" text for an item. With a title, album, artist and year follow in
     * parentheses in that order, comma separated; for example title "Song", album "A", year "1999"
     * and no artist give "Song (A, 1999)". A null item formats an empty string.
     */
    private String describeNowPlaying(AudioItem item) {
        String msg = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                msg = item.title;

                StringBuilder sb;
                // Each part counts only when it is non-null and non-empty.
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    msg += " (";
                    if (hasAlbum) {
                        msg += item.album;
                        if (hasArtist) {
                            msg += ", " + item.artist;
                        }
                        if (hasYear) {
                            sb = new StringBuilder();
                            msg = sb.append(msg).append(", ").append(item.year).toString();
                        }
                    } else {
                        if (hasArtist) {
                            msg += item.artist;
                            if (hasYear) {
                                sb = new StringBuilder();
                                msg = sb.append(msg).append(", ").append(item.year).toString();
                            }
                        } else {
                            if (hasYear) {
                                sb = new StringBuilder();
                                // With the year alone no comma is added, giving "Song (1999)".
                                msg = sb.append(msg).append(item.year).toString();
                            }
                        }
                    }
                    msg += ")";
                }
                // A remote item gets a space and its URI after the title and any parenthesised
                // tags.
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else {
                // Without a title neither the tags nor the remote rule apply; the URI alone is
                // used, or "" when it is empty too.
                if (item.uri != null && item.uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        // The text is always wrapped in the listening_to format string, even for a null item.
        return getString(R.string.listening_to, msg);
    }

    /**
     * Remembers the request, then asks for confirmation; OK opens the system screen for this
     * package's write-settings grant, whose result returns to onActivityResult with
     * REQUEST_WRITE_SETTINGS, while the other button or a cancel clears the pending request.
     */
    private void requestWriteSettings(int type, int trackNum) {
        pendingRequestCode = type;
        pendingTrackIndex = trackNum;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        startActivityForResult(new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                        Uri.parse("package:com.mivorio.dev542436.app514676")),
                                REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // NEGATIVE and any other button share the reset with the cancel listener.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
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

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Needs external storage write permission. Already granted: the sound is set at once and the
     * pending request cleared. Otherwise the permission is requested, after a confirm dialog when
     * a rationale is due, and onRequestPermissionsResult finishes the job from the pending
     * request. Types other than 1 to 3 set nothing.
     */
    private void setAsSound(int type, int trackNum) {
        pendingRequestCode = type;
        pendingTrackIndex = trackNum;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode still equals type here, so the permission
                                // result maps back to the same sound type.
                                ActivityCompat.requestPermissions(Radio252391.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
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

                showConfirmDialog(message, clickListener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: the type picks the RingtoneManager type directly.
            switch (type) {
                case REQUEST_WRITE_RINGTONE:
                    setAsRingtoneType(trackNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_NOTIFICATION:
                    setAsRingtoneType(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_ALARM:
                    setAsRingtoneType(trackNum, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Empty override, so the base class's onUserLeaveHint does not run.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Asks the playlist manager service to load the saved JSON list; the outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is handled by PlaylistManagerReceiver. Callers
     * pass a day, 24 × 3,600,000 = 86,400,000 ms, or 0 when track info is being restored.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252391.PlaylistManager.action.LOAD",
                null, this, Radio252391_PlaylistManager.class);
        // Same file name as savePlaylist, expandPlaylist and the download reload intent use, so
        // every step works on one file.
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252391_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252391_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout replaces the stub; if inflation gives no view the stub is hidden
            // instead.
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID means the inflated layout keeps its own id instead of taking one from
            // the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached here and also looked up lazily in updatePlayPauseButtons, so
        // either order of use finds them.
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
        // setHasFixedSize tells the RecyclerView its own size does not depend on the adapter
        // contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance, since it stays set after the first call.
        if (appAccentColor == -1) {
            appAccentColor = AppInfo.getAccentColor(this);
        }

        // True when the info dialog was showing or an info fetch was pending at save time; it
        // forces a playlist load with max age 0 below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SI_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(SI_LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(SI_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SI_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SI_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SI_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SI_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SI_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SI_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(SI_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SI_STATUS_TEXT);
            // setTrackTitle writes statusText back with the same value and updates the view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These restored flags decide the refresh action and progress before the menu is
            // built.
            startProgressWhenReady = savedInstanceState.getBoolean(SI_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SI_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SI_PL_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistLoad = false;

        // Unless the manager is already loading: an expandable list shows the refresh action and
        // loads the saved copy, and a fixed list is built straight from the resource arrays and
        // shown. While a load is running only the flags are set, and progress is shown if it is
        // expanding.
        if (!Radio252391_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio252391_track_types, R.array.Radio252391_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(
                        showingTrackInfo || restoringTrackInfo
                                ? 0L
                                : 24 * 3600000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same name and settings as the builder in expandPlaylist, with repeat OFF,
                // the current play mode and this class as owner.
                expander.name = "Radio252391/radio_playlist_46";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Radio252391_track_files,
                        R.array.Radio252391_track_titles,
                        R.array.Radio252391_track_descriptions,
                        R.array.Radio252391_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlayMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On recreation the restored bundle values for these flags are kept instead.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio252391_track_types, R.array.Radio252391_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expand shows its progress at once; the manager's broadcast updates the
            // screen when it arrives.
            if (Radio252391_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // Starts with the theme's colours; onToolbarSwatchReady may replace them later.
        applyThemeColor(-1);
    }

    /**
     * Scrolls to the first completely visible row saved by saveListPosition, or to row 0 with
     * nothing saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(P_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row, using 0 when NO_POSITION (-1) says no row is fully
     * visible, plus the list's player state name and current index. commit writes synchronously
     * before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(P_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt(P_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its list, then restores the scroll
     * position. With both list and service present, a pending auto-play track, or track 0 for a
     * pending load, plays only if the service is stopped or paused on another list.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio252391);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll restore runs on every refresh, including after a load or expand, so the saved
        // row stays in view.
        restoreListPosition();

        // Before the service binds this part does nothing, and onServiceConnected runs the
        // auto-play instead.
        if (playlist == null || audioService == null) {
        } else {
            // autoPlayTrack is cleared whether or not it played; for example AutoPlayTrack 3 while
            // the service plays another list starts nothing and is not retried.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingPlaylistLoad) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: returning here leaves pendingPlaylistLoad as it is.
                return;
            }
            pendingPlaylistLoad = false;
        }
    }

    // Brings the service's playlist state over to a newly loaded playlist and hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens; a service with no list simply receives
        // the new one without any state copy.
        if (audioService != null && newPlaylist != null) {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                Playlist.prepare();
                // When the service already holds this screen's current object, the index search is
                // skipped and only the state is copied; a service holding a different list returns
                // early and keeps its own list.
                if (!curPlaylist.equals(playlist)) {
                    if (!curPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the service's
                    // current item. Otherwise that item is looked up in the new list, first as an
                    // item and then by URI. Example: the service is at index 4 but its current
                    // item now sits at 2 in the reloaded list, so 2 is chosen. With no match index
                    // stays -1 and the new list keeps its own index.
                    int index = curPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(curPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            index = newPlaylist.indexOf(curItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; -1 keeps the new list's own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whether or not the index moved.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the file at the
     * service's cache path must exist.
     */
    private boolean isCacheFileExisting(String localFile) {
        return cacheService != null && localFile != null && localFile.length() > 0
                && new File(cacheService.getCachePath(localFile)).exists();
    }

    /**
     * Looks the view up on first use and after onStop dropped it; nothing is set while it is
     * missing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Does nothing unless the service holds this list. With a current track the time is refreshed,
     * the title only while trackTitleView is null, and the poller restarted while playing; without
     * one the time shows "0:00".
     */
    private void updatePlayerUi() {
        if (audioService == null
                || !isPlayingThisPlaylist()) {
        }
        else {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                setCurrentTime(progress != -1 ? TimeFormatter.format(progress) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps at most one pending progressUpdater,
                        // however often this runs.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the text first, so it can be saved and restored even when the view was missing.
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
     * True when the service holds the same list as this screen, whatever its playback state; false
     * with no service or no list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Shows exactly one of play and pause; pause appears only when playing is asked for and the
     * service holds this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing
                     && isPlayingThisPlaylist();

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
     * Decided from the resource arrays in onCreate and saved in the bundle; it selects loading
     * versus direct building, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
    }

    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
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

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only reads as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The list's current index moves even when nothing can play. With an item at that adapter
     * position and a service, the list is handed over, a play intent carrying TRACK_INDEX is
     * started, and the UI refreshes at once when bound or after binding completes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null || audioService == null) {
        } else {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Radio252391.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
            // startService delivers the play command whether or not the binding is live.
            startService(intent);

            // Assume this listener will fire first, so clear any old title before updating.
            trackTitleView = null;

            if (serviceBound) {
                updatePlayerUi();
            } else {
                serviceBinding = true;
                // Binding with the play intent leads to onServiceConnected, which updates the UI
                // and runs any pending auto-play.
                bindService(intent, playConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    // The group ids of the added items select the action in onContextItemSelected.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index gives an empty menu. Each entry's item id is the track index and its
        // group id the action: 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share, read back
        // in onContextItemSelected. Info is offered only for a non-null item.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs phone service as well as its flag, matching setAsRingtoneType's
            // refusal of ringtones without phone service.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is forced into the toolbar with its icon; when disabled it is removed
        // from the menu.
        if (showShareItem) {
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

        // The refresh action stays only when needRefreshAction is set; a progress request made
        // before the menu existed is applied now.
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        }

        // Calls the base class's three-argument variant with the inflater and false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The mode is applied to the service and to this playlist, then saved as REPEAT_MODE in
     * PREFS_FILE. A null or empty toastText shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // mode must not be null, since mode.name() is called when saving.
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
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The mode goes to this list and to the service's list, which may be the same object, and is
     * saved as PLAYLIST_MODE in PREFS_FILE; a null or empty toastText shows nothing, and mode must
     * not be null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Cases that leave handled false fall through to the base class, whose result is returned.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Shows a toast with the no_current_track text and nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                // The progress shown by expandPlaylist stays until PLAYLIST_EXPANDED, or an ERROR
                // with ERROR_EXPANDING, hides it.
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Without a list the repeat items are left to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String msg = "";

                // With a current track in the service, the text is its now-playing string, unless
                // that is the no-track text, plus the URI of a remote item. Otherwise the list's
                // current item is described, and an empty result falls back to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeNowPlaying(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appAccentColor));
                }
                // ACTION_SEND with text/plain is started directly, letting the user pick any app
                // that accepts shared text.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Shuffle items leave handled false, so the base class also sees them and its
                // result is returned.
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.stop: {
                // Stop does nothing while audioService is null, but still counts as handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Radio252391.this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Seeds the manager's static current playlist with a builder-made list carrying the name,
     * modes and owner, then starts EXPAND with the resource array ids, the JSON file name and
     * SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED or ERROR, and progress is
     * shown until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252391.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio252391_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252391/radio_playlist_46";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The static holder is set before the intent is started.
        Radio252391_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252391_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252391_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252391_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252391_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252391_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * The same listener serves both buttons, telling them apart by its which argument; a cancel
     * goes to calis instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener lis,
                                   DialogInterface.OnCancelListener calis) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, lis)
                .setNegativeButton(android.R.string.cancel, lis)
                .setOnCancelListener(calis)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 map to ringtone, notification and alarm sounds for pendingTrackIndex and
        // act only on a granted first result; other codes go to the base class.
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes this activity did not
        // issue.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void setContentView() {
        // Hook called by the base class to supply the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if writing is now allowed and a request is pending,
        // setAsSound runs again and may still ask for storage permission; otherwise the request is
        // dropped. The base class is always called afterwards.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int text) {
        // A bg of -1 leaves the controls' background alone; text goes to applyThemeColor, where -1
        // means the theme colour.
        if (bg != -1) {

            toolbarColor = bg;

            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(text);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so this returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? Settings.System.canWrite(this)
                            : true;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means
        // none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in turn that storage is mounted, a list exists, the index holds an item, the item is
     * not a live stream and, for ringtones only, that the device has phone service, showing a
     * toast at the first failure. Otherwise SetRingtoneService gets the item, the list's folder
     * and the type.
     */
    private void setAsRingtoneType(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // The live-stream toast names the sound type through getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        String ringtoneType = getSoundTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream,
                                ringtoneType);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = hasPhoneService();
                        // Without phone service only ringtones are refused; notification and alarm
                        // sounds still go ahead.
                        if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneType = getSoundTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneType);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have a name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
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

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Play, pause and stop do nothing while audioService is null.
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // The play button hands this list over first, so the service plays it even if
                    // it held another list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            Radio252391.this,
                            audioService.getClass());
                    // The play intent starts at the list's current index, or 0 without a list;
                    // PLAYER_TYPE 3 matches the playerType set just above.
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, Radio252391.this, audioService.getClass()));
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Radio252391.this, audioService.getClass()));
                }
                break;
            }
            case R.id.prev: {
                // While the service holds this list, previous and next go to the service;
                // otherwise only this list's index moves and the rows redraw, and no track starts.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, Radio252391.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, Radio252391.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode newMode;
                int messageId;
                // Only SEQUENTIAL turns shuffle on; any other mode turns it off, and the toast
                // names the new mode.
                switch (getPlayMode()) {
                    case SEQUENTIAL:
                        newMode = Playlist.ShuffleMode.SHUFFLE;
                        messageId = R.string.audio_shuffle_is_on;
                        break;
                    default:
                        newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        messageId = R.string.audio_shuffle_is_off;
                }
                setShuffleMode(newMode, getString(messageId));
                break;
            }
            case R.id.indicator_repeat: {
                // Each tap moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Managed dialogs: 2 is the track info view and 3 the progress shown while info is fetched;
     * other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog;
        switch (dialogType) {
            case 2: {
                // A new view is inflated each time the dialog is built, replacing trackInfoView.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes dialog 3, so the next
                        // showDialog(3) builds it again; with no fetch running the dialog just
                        // closes.
                        if (infoFetchTask != null) {
                            infoFetchTask.cancel(true);
                            infoFetchTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogType);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Filled only while showingTrackInfo is true; a missing title shows
                // track_has_no_title, and each section's heading, line and text appear only when
                // its field is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView;
                    View headingView;
                    View lineView;
                    TextView textView;

                    titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the newly shown text has
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingItem;
                // Nothing to fetch: the dialog is removed through the handler, so the removal
                // happens after the current show call returns.
                if (item == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                } else if (item.type.isLiveStream()) {
                    // Live streams fetch stream statistics; other items read tags from an asset or
                    // from their URI.
                    String url = item.uri;
                    // A URL that failed before, or a null URL, skips the network and shows the
                    // item title only through StreamStats.empty().
                    if (!isNewUrl(url)) {
                        showTrackInfo(item, StreamStats.empty());
                    } else {
                        pendingItem = item;
                        StreamInfoTask2.DownloadListener2 infoGetter = new StreamInfoTask2.DownloadListener2() {
                            @Override
                            public void onStreamStats(StreamStats stats) {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // An error clears the fetch state and closes the progress dialog;
                                // no info dialog opens. ERROR_IO and ERROR_PARSE keep the URL in
                                // lastBadUrl.
                                if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                    lastBadUrl = uri;
                                }
                                Toast.makeText(Radio252391.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                pendingItem = null;
                                infoFetchTask = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };

                        // The task is kept in infoFetchTask so a cancel or onDestroy can stop it.
                        StreamInfoTask2 task = new StreamInfoTask2(infoGetter);
                        infoFetchTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener infoGetter = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result closes the progress dialog with no message and no info
                            // dialog.
                            if (info != null) {
                                showTrackInfo(item, info);
                                return;
                            }
                            pendingItem = null;
                            infoFetchTask = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };

                    boolean isPlaylistAsset = item.isAsset();
                    if (isPlaylistAsset) {
                        AssetInfoTask task = new AssetInfoTask(infoGetter);
                        infoFetchTask = task;
                        try {
                            // A playlist folder is prefixed to the asset path; for example folder
                            // "radio" and URI "a.mp3" open "radio/a.mp3".
                            String trackFile = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                trackFile = folder + "/" + trackFile;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackFile);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // A missing asset clears the fetch state and closes the progress
                            // dialog without a message.
                            e.printStackTrace();
                            infoFetchTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither assets nor live streams are read from their URI.
                        StreamInfoTask task = new StreamInfoTask(infoGetter);
                        infoFetchTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The fetch state is cleared at once, and the dialog swap runs later on the UI handler. With
     * null stats, or stats that are the StreamStats.empty() reference, only the item title is
     * shown. Otherwise the song title follows the item title after a blank line, and the stream
     * figures fill the shoutcast section one per line. Artist, album and year come from a file's
     * tags (blank for a stream), and the scroll position resets to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoFetchTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    String shoutcast;
                    // instanceof is false for null, so null info also takes the title-only branch.
                    if (!(info instanceof StreamStats) || info == StreamStats.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        StreamStats stats = (StreamStats) info;
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = stats.getSongTitle().length() > 0
                                ? item.title + separator + separator
                                + stats.getSongTitle()
                                : item.title;
                        StringBuilder sb = new StringBuilder();
                        // A status of 0 shows offline and any other value online; the following
                        // lines give current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        sb.append(getString(stats.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_peak_listeners, stats.peakListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_max_listeners, stats.maxListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_bitrate, stats.bitrate));
                        shoutcast = sb.toString();
                    }
                    trackInfoShoutcast = shoutcast;
                    // With null info these become empty strings.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which fills the view from the fields
                    // set above.
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * False for null or for the URL of the last failed fetch; for example after a failed fetch of
     * URL u, isNewUrl(u) stays false until another URL fails.
     */
    private boolean isNewUrl(String url) {
        return (url != null
                && !url.equals(lastBadUrl));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id the action, as set in
        // onCreateItemContextMenu; an id of -1 goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();
        AudioItem audioItem;
        switch (type) {
            case 6: {
                // Track info
                if (playlist != null && (audioItem = playlist.getItem(trackIndex)) != null) {
                    // Setting the pending item before showDialog(3) lets onPrepareDialog start the
                    // fetch for it.
                    pendingItem = audioItem;
                    showDialog(3);
                }
                break;
            }
            case 1: {
                // Each sound type needs its flag; without the settings grant the request goes
                // through requestWriteSettings first.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_WRITE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_WRITE_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_NOTIFICATION, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_WRITE_ALARM, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_ALARM, trackIndex);
                    }
                }
                break;
            }
            case 4: {
                // An empty description falls back to the app name; a missing item or list shows a
                // toast and sends nothing.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String msg = describeNowPlaying(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appAccentColor));
                            }
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                // Download, then play when the download completes.
                if (playlist != null) {
                    // Group 11 needs an item that is downloadable and not a live stream; otherwise
                    // nothing happens.
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The play intent carries the track index, playlist id, manager prefix,
                        // title and a PendingIntent that reloads the saved list, and is itself
                        // wrapped in a PendingIntent for the download; each PendingIntent gets its
                        // own request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent queueIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null,
                                this, AudioService.class);
                        queueIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                        queueIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            queueIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        queueIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252391_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            queueIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio252391_PlaylistManager.createLoadIntent(
                                this, "Radio252391_playlist.json");
                        queueIntent.putExtra(
                                "com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent finishIntent = PendingIntent.getService(this, requestCode,
                                queueIntent, 0);
                        if (finishIntent != null) {
                            // The bound cache service starts the download directly; without it the
                            // same request goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, finishIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT",
                                        finishIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Group 12 downloads without playing, through the bound service or a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            // Groups 14 and 15 both play the track.
            case 15: {
                playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop apply only when the service holds this list and the track is its
                // current one.
                if (audioService != null && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, Radio252391.this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, Radio252391.this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                // If the track is current in this list, playback stops first; the cache size for
                // its URI is reset to 0 when the cache service is bound, and rows redraw whenever
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached copy through the bound service, or by a DELETE intent without
                // it.
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when its checks let nothing happen.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only if neither bound nor binding; the START intent carries PLAYER_TYPE 3 like the
        // other intents.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, playConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            // The three receivers go through LocalBroadcastManager, so only broadcasts sent within
            // this process reach them.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register receiver to monitor AudioService messages.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev542436.app514676.Radio252391.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252391.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252391.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Before the binding completes this does nothing; onServiceConnected repeats it.
        updatePlayerUi();
    }

    /**
     * Expands the refresh item's action view as progress when the menu exists; otherwise remembers
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view and drops any pending progress request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on each pause stores the scroll position, player state and current index whenever
        // the activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        // Only expandable lists react: after refreshing ads, an EXPANDED status expands again and
        // a SAVED one reloads the saved list with a one-day max age; other statuses change
        // nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252391_PlaylistManager.readStatus(this);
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when non-null, and the scroll offset only while the
        // dialog shows; without it onCreate reads the default 0.
        if (pendingItem != null) {
            outState.putParcelable(SI_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(SI_LAST_BAD_7_HTML, lastBadUrl);
        outState.putBoolean(SI_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SI_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SI_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SI_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SI_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SI_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SI_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SI_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SI_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SI_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SI_PL_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SI_STATUS_TEXT, statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving.
        if (playlistExpandable) {
            if (!Radio252391_PlaylistManager.isSaving(this)) {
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

        // Unbinds and clears both binding flags so the next onStart binds again; audioService
        // keeps its reference.
        if (serviceBound) {
            unbindService(playConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Receivers are unregistered and nulled so onStart registers fresh ones.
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

        // The poller is removed and the cached views dropped, so later lookups find the views
        // again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        // Progress is hidden and any pending progress request cleared.
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled and the service reference dropped before the base class
        // runs.
        if (infoFetchTask != null) {
            infoFetchTask.cancel(true);
            infoFetchTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The list goes to the manager through its static holder, and the intent carries only the file
     * name; the outcome arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252391.PlaylistManager.action.SAVE", null,
                this, Radio252391_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252391_playlist.json");
        Radio252391_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the player.
     * activity must be set before execute, since every step reads it, and the returned flag makes
     * onPostExecute redraw the rows only when an entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Radio252391 activity;

        @Override
        protected final Boolean doInBackground(Void[] items) {
            // Syncs the cache states of the playlist items with the cache and the player.
            boolean changed = false;
            // Without a list or a bound cache service nothing is checked and false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // isPlaying here means the service holds this list, not that it is playing;
                    // with another list, AudioItem.empty() is compared against instead of a real
                    // item.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String file = item.uri;
                        boolean playingSong = item.isSameAs(playingItem);

                        // A cached flag is cleared when caching is off or the file is gone. A
                        // DOWNLOADED entry without the flag gets it when caching is on and the
                        // file exists, and otherwise returns to NONE.
                        if (activity.cacheService.hasEntry(file)) {
                            CacheItem cacheItem = activity.cacheService.getItem(file);
                            if (cacheItem.cached) {
                                if (!(cacheEnabled && activity.isCacheFileExisting(cacheItem.fileName))) {
                                    activity.cacheService.setFlag(file, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCacheFileExisting(cacheItem.fileName)) {
                                    activity.cacheService.setFlag(file, true);
                                } else {
                                    activity.cacheService.setState(file, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only when auto-download is allowed
                            // and the item is downloadable and not live; PLAYING or STREAMING
                            // entries for anything but this list's playing item become STOPPED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()
                                        && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlaying || !playingSong)) {
                                activity.cacheService.setState(file, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The playing item's entry gets STREAMING or PLAYING while the service
                        // plays and PAUSED while paused; any other service state leaves it
                        // unchanged.
                        if (isPlaying && playingSong) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                state = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setState(file, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the cached flags and DOWNLOADED entries are
                    // reconciled, by the same rules as above.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String file = item.uri;

                        if (activity.cacheService.hasEntry(file)) {
                            CacheItem cacheItem = activity.cacheService.getItem(file);
                            if (cacheItem.cached) {
                                if (cacheEnabled && activity.isCacheFileExisting(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setFlag(file, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCacheFileExisting(cacheItem.fileName)) {
                                    activity.cacheService.setFlag(file, true);
                                } else {
                                    activity.cacheService.setState(file, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Rows redraw only when the task was not cancelled and an entry changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
