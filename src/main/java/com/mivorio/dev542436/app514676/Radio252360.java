/*
 * Shows a list of radio tracks with play, pause and stop controls and drives playback through a
 * bound AudioService. The list either comes straight from resource arrays or, when it is
 * expandable, from Radio252360_PlaylistManager, which is asked by intent to load, expand or save a
 * JSON file and answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * the audio service and registers the three receivers, and onStop saves the list, unbinds and
 * unregisters them, so the receivers live only between those two calls. Playback state arrives in
 * AudioServiceReceiver and is mirrored onto the buttons, title, time and seek bar, while the
 * context menu handler covers track info, sounds, sharing and cache downloads for a row. Dialog
 * contents and the refresh spinner request survive recreation through the instance state bundle,
 * while list position and playback modes go to shared preferences.
 */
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
 * Displays a list of Audio Tracks
 * 
 */
public class Radio252360 extends MivorioActivity implements 
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    static private boolean defaultEnabled = true;

    /**
     * One checker shared by every instance of the activity, since it is static; isParentReachable
     * passes it this activity and the string "material".
     */
    static private ParentChecker parentChecker = new ParentChecker();

    /**
     * Set in onCreate before anything registers; onStart registers the three receivers on it and
     * onStop unregisters them, so these broadcasts stay within the app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Keys in the player preferences file from getPlayerPrefs; setPlaylistMode and setRepeatMode
     * store the enum's name() under them, for example "SHUFFLE" or "ALL_TRACKS".
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Save instance state
    private static final String STATE_TRACK_INFO_VISIBLE = "ShowingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open track info
     * dialog, a fetch in progress and its result survive a configuration change.
     */
    private static final String STATE_TRACK_BEING_QUERIED = "GettingTrackInfo";
    private static final String STATE_LAST_SHOUTCAST_HTML = "LastBad7Html";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Also restored in onCreate: whether the refresh spinner must start once the menu exists,
     * whether the menu keeps its refresh item, whether the list is expandable, and the last title
     * text.
     */
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Keys in the activity's own getPreferences file, next to "listIndex"; savePlaybackState
     * writes the list's player state name and current index there on each pause.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Ids for the managed dialogs: showDialog builds each once through onCreateDialog and refills
     * it through onPrepareDialog on every show; removeDialog drops the progress dialog so the next
     * show builds it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Context menu group ids: onCreateItemContextMenu adds entries with the action as group and
     * the row position as item id, and onContextItemSelected switches on the group. The ringtone,
     * notification and alarm values also serve as permission request codes and as
     * pendingRingtoneType.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOADING = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_REMOVE_QUEUE_MARK = 13;
    private static final int MENU_PLAY_ALL = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_QUEUE_MARK = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from the menu group values, which are used as runtime permission request codes instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Player type value used by the audio service for this list
    private static final int PLAYER_TYPE_PLAYLIST = 3;

    // 24 hours
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Gate the ringtone, notification, alarm and share context menu entries and their handlers;
     * with these starting values, of the four only share is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Background colour received in onToolbarSwatchReady when a swatch was found.
     */
    private int toolbarColor;
    /**
     * -1 means not yet read; onCreate then fills it from AppInfo.getAccentColor. The share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;

    // Keep service state and configuration
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; uses check it for null,
     * since it is absent until the connection completes.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only when null, then unregistered and
     * nulled in onStop, so every start registers a fresh one and none outlives the visible period.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Filled by cacheConnection; while it is null, the download and delete actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;

    // View references
    private ImageButton playButton;
    /**
     * Looked up lazily with findViewById wherever needed, and may stay null if the inflated
     * controls lack them.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Optional: when null, position updates go to the time text only. onStop clears it and the
     * Stopped state looks it up again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * The refresh menu item, whose expanded action view acts as the progress indicator. Null until
     * the menu is created, or when the menu drops the item because no refresh is needed.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction runs before refreshItem exists; onCreateOptionsMenu reads it and
     * shows the indicator then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set on a fresh start whenever the list is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Ringtone type (a menu group value) and row position carried across the settings screen or
     * the permission prompt; -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemPosition = -1;

    // Playlist
    private Playlist playlist;
    /**
     * True when the list is built by Radio252360_PlaylistManager from a saved or expanded file,
     * false when onCreate builds it straight from resource arrays. onRestart and onStop act on the
     * manager only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both list and service are ready; onCreate resets it to false
     * and both autoplay paths clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Item whose info the progress dialog is fetching; parcelled into the saved state so the fetch
     * restarts after recreation.
     */
    AudioItem pendingTrack;

	/**
	 * True while the track info dialog is meant to be visible; OK and cancel clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * URI of the last live stream whose stats fetch ended with an IO or parse error. isNewHtml
	 * compares against it, so asking again for that same stream shows the dialog with empty stats
	 * instead of fetching.
	 */
	volatile String lastHtml;

	/**
	 * Contents of the track info dialog, kept in fields rather than views so onSaveInstanceState
	 * can store them and onPrepareDialog can rebuild the dialog; the scroll offset is reapplied
	 * after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * Root of the inflated track info layout, kept from onCreateDialog so onPrepareDialog and
     * onSaveInstanceState can reach its views.
     */
    private View trackInfoView;

	private TrackInfoLoader infoLoader;
    /**
     * The running track info fetch; the progress dialog's cancel and onDestroy cancel it, and each
     * completion path clears it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private android.widget.Toast toast = null;

    /**
     * Tint for the control icons and texts; applyToolbarTheme replaces both from the toolbar theme
     * when one is set.
     */
    private int toolbarDefaultColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;

    /**
     * serviceBinding marks a bind request in flight so onStart does not bind twice; onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Read, then flipped, on each blink tick; the value read decides the visibility shown on that
     * tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so runnables posted from fetch callbacks run
     * on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is read only on
     * a fresh launch and consumed once by whichever of onServiceConnected or
     * refreshPlaylistAdapter sees both list and service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService: on connect it stores the service, syncs the controls, either
     * gives the service this list or adopts the service's copy, and then performs any pending
     * autoplay.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef references the
            // service; get() can yield null, hence the null checks below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // Show current state
            syncPlaybackUi();

            // A paused session on this playlist shows a blinking time. The blinker runs only in the
            // paused state.
            if (audioService != null && isServicePlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null)
                    progressBlinker.start();
            }

            if (playlist != null && audioService != null) {
                // Three cases: the service has no list or an empty one, so it takes ours; it holds
                // the same list, so we adopt its copy, which carries its current index and state;
                // or it holds another list, which is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();

                // Make sure the service is set with this playlist
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // May be stale so update to latest
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoPlay(false);

                    // Pass this one to the adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit autoplay index wins over the pending flag, and both are cleared so a
                // later reconnect does not start playback again. Example: launched with
                // AutoPlayTrack 2, this plays track 2 and sets the index back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Connection to AudioCacheService; while it is bound, download, delete and cache flag actions
     * call it directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252360_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect the cache service reference itself stays set; only the bound flag and
            // infoLoader are cleared.
            cacheBound = false;

            infoLoader = null;
        }

    };

    // Toggles the visibility of the current time while blinking
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        // Runs on each BlinkTimer tick; while the time view has not been found, nothing toggles.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Flipped after use so visibility alternates: a tick reading false hides the time
                // and stores true, and the next tick shows it again.
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Polls the service position once a second while it plays, reposting itself on the seek bar
     * or, without one, on the time view; once the service stops playing it does not repost, so the
     * chain ends.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                // -1 means the service has no position; the bar is set to -1 and the text shows
                // 0:00.
                int seconds = audioService.getPosition();

                if (seconds != -1) {
                    seekBar.setProgress(seconds);
                    setCurrentTimeText(TimeFormatter.format(seconds));
                }
                else {
                    seekBar.setProgress(seconds);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                int seconds = audioService.getPosition();

                if (seconds != -1) {
                    setCurrentTimeText(TimeFormatter.format(seconds));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Mirrors AudioService broadcasts onto the controls, but only while the service holds this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingThisPlaylist())
                return;

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf needs an exact PlaybackState name in the STATE extra; a null or unknown
                // value throws.
                String stopState = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // Update the display of state
                switch (AudioService.PlaybackState.valueOf(stopState))
                {
                    // Playing: refreshes title and time from the service, swaps in the pause
                    // button and makes the time steady and visible.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        // The time holds steady while playing, preparing or stopped, and blinks
                        // only when paused.
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: the play button returns and the time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;

                    // Preparing: takes the new now-playing text, shows pause, and resets bar and
                    // time to zero for the track about to start.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped: re-finds the seek bar, which onStop may have cleared, zeroes bar
                    // and time, shows play and stops the blink.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // statusText is null before anything happens with the service
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clears a title left over from playback; the no-track message itself
                            // is left in place.
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Each state change redraws the rows so per-item playing indicators follow it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing SEEK_POSITION reads as 0 and shows as the start.
                if (seekBar != null) {
                    int seconds = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seconds);
                    setCurrentTimeText(TimeFormatter.format(seconds));
                }
                else {
                    int seconds = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seconds));
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty title shows the no-track text; a title arriving while the service is
                // stopped and something other than that text is showing blanks the title instead.
                String title = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();

                    if (playbackState == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        // Ignore this
                        title = "";
                    }
                }

                setTrackTitle(title);
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                // Error text replaces the title and, through setTrackTitle, becomes the saved
                // status text.
                String message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Reacts to the playlist manager's results: a loaded or expanded list replaces the current one
     * and is synced with the service, a missing file triggers an expansion, and an expand error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // If playlist was playing, service may still be initialized; if so service manages playlist
                boolean serviceInUse = true;
                // serviceInUse is false when there is no service or the service holds some other
                // non-null list, and true when it holds this list or none. Example: a bound
                // service with no list yet gives true, so it is handed the loaded list below.
                if (audioService == null
                        || (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSamePlaylist(playlist)) == false) {
                    serviceInUse = false;
                }

                // Get playback modes set by user
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The repeat mode is carried over from the current list; the shuffle mode comes
                // from getPlaybackMode.
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // The modes were read from the old list before this replacement; reading them
                // afterwards would take the loaded file's modes instead of the user's current
                // ones.
                Playlist loadedPlaylist = Radio252360_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncs with the service first so the adapter shows the service's current
                    // index, then saves the merged list back to the file.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    // Uses the service check made before the list was replaced.
                    if (serviceInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                    syncPlaybackUi();

                    if (audioService != null && isServicePlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the list is built again by expansion;
                // reloadPlaylist also starts the spinner.
                reloadPlaylist();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // If playlist was playing, service may still be initialized; if so service manages playlist
                boolean serviceInUse = true;
                if (audioService == null
                        || (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSamePlaylist(playlist)) == false) {
                    serviceInUse = false;
                }

                // Get playback modes set by user
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // Same replacement as PLAYLIST_LOADED but without the save, since reloadPlaylist
                // asked the manager to save after expanding, and without refreshing the controls.
                Playlist loadedPlaylist = Radio252360_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();

                    if (serviceInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                }

                // The spinner stops whether or not a list was obtained.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
                // effect, stopping the spinner started by reloadPlaylist.
                String statusString = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Starts a track: sets the list's current index, then, if the adapter has an item at that
     * position and the service is known, hands the list to the service and sends it the play
     * action with the index. Without a service only the index moves.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The item comes from the adapter, not the list; without an adapter nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);

        if (item != null && audioService != null) {
            // Set the playlist and type
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
            audioService.setAutoPlay(false);

            // Start or play the service
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio252360.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes the next syncPlaybackUi read the now-playing text
            // again, since it updates the title only when this field is null.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                // Binds with the same play intent when no binding exists; onServiceConnected then
                // brings the controls up to date.
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu: each entry uses the action as its group and the row position
     * as its item id, which onContextItemSelected reads back. An invalid position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also needs telephony, as isPhoneAvailable decides.
        if (ringtoneAllowed && isPhoneAvailable())
            menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Sets up controls and list, restores saved UI state, records an autoplay request from a fresh
     * launch, and picks where the list comes from: a manager load already under way, a file load
     * when expandable, or a direct build from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252360_activity_title);

        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id they have in their own layout.
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null)
                musicStub.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null) {
        	stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        	stopButton.setOnClickListener(this);

        // Fixed size lets the list skip relayout of itself when item contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when the info dialog was open or a fetch was under way; the later load then passes
        // a max age of 0 instead of 24 hours.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO_VISIBLE);
            restoringTrackInfo = showingTrackInfo;
        	lastHtml = savedInstanceState.getString(STATE_LAST_SHOUTCAST_HTML);

        	pendingTrack = (AudioItem) savedInstanceState.getParcelable(STATE_TRACK_BEING_QUERIED);
        	if (pendingTrack != null)
        		restoringTrackInfo = true;
        	trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
        	trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
        	trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
        	trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
        	trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
        	trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // Puts the last title back on screen before the service reconnects.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);

            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Capture launch that wants to autoplay
        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay extra, so recreation after rotation does not
        // restart playback.
        if (intent != null && savedInstanceState == null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // The manager is already loading: a fresh start works out expandability itself while a
        // recreated one keeps the restored flags, and the spinner shows only while the manager is
        // expanding.
        if (Radio252360_PlaylistManager.isLoading(this)) {
        	if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Radio252360_track_types,
                        R.array.Radio252360_track_files);

	            // About to expand if so.
	            if (playlistExpandable)
	                needRefreshAction = true;
        	}

            if (Radio252360_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else
        {
            // No load under way: an expandable list is loaded from the saved file and arrives
            // through PlaylistManagerReceiver, while any other list is built here and shown at
            // once.
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio252360_track_types,
                    R.array.Radio252360_track_files);

            if (playlistExpandable) {
                // About to expand
                needRefreshAction = true;
                // Example: a plain fresh start passes 86400000 ms, which is 24 hours; when the
                // info dialog or a fetch is being restored the call passes 0.
                startLoadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            }
            else
            {
                // On a new instance both playlist and audioService are still null here, so
                // getPlaybackMode yields SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252360/radio_playlist_21";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(Radio252360.this,
                                            R.array.Radio252360_track_files,
                                            R.array.Radio252360_track_titles,
                                            R.array.Radio252360_track_descriptions,
                                            R.array.Radio252360_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 asks applyToolbarTheme to derive the tint from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * A swatch of -1 means none was found, so only the tint is reapplied; otherwise the controls
     * bar gets the swatch as its background first.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int defaultColor) {
        if (toolbarSwatchColor != -1)
        {
            toolbarColor = toolbarSwatchColor;
            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(defaultColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only expandable lists are refreshed: a list the manager has already expanded is expanded
     * again, and a saved one is reloaded if no older than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252360_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    /**
     * Builds the managed dialogs. The track info dialog keeps its layout in trackInfoView for
     * onPrepareDialog to fill, and both its OK button and cancel clear showingTrackInfo so later
     * prepares and saves treat it as closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final View layout;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                layout = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = layout;
                return new AlertDialog.Builder(Radio252360.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(layout)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        }).create();
            // Indeterminate progress while info is fetched. Cancelling it stops the running fetch
            // and removes the dialog, so the next request builds a fresh one; with no task,
            // cancelling only dismisses it.
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }

                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog. For track info it copies the stored fields into the layout; for
     * the progress dialog it starts the fetch that later closes it and opens the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView valueView;

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    valueView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (valueView != null) {
                    	// An empty or missing title shows a placeholder instead of a blank line.
                    	if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                            valueView.setText(getString(R.string.track_has_no_title));
                        else
                            valueView.setText(trackInfoTitle);
                    }

                    // Each optional field shows its heading, divider and value together when it
                    // has text and hides all three otherwise; artist, album, year, stream
                    // statistics and description follow the same pattern.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                       if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                       if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                       if (valueView != null) {
                           valueView.setText(trackInfoArtist);
                           valueView.setVisibility(View.VISIBLE);
                       }
                    } else {
                       if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                       if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                       if (valueView != null) {
                           valueView.setVisibility(View.GONE);
                       }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                       if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                       if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
                       if (valueView != null) {
                           valueView.setText(trackInfoAlbum);
                           valueView.setVisibility(View.VISIBLE);
                       }
                    } else {
                       if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                       if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                       if (valueView != null) {
                           valueView.setVisibility(View.GONE);
                       }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    	if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    	if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
                    	if (valueView != null) {
                    		valueView.setText(trackInfoShoutcast);
                    		valueView.setVisibility(View.VISIBLE);
                    	}
                    } else {
                    	if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    	if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
                    	if (valueView != null) {
                    		valueView.setVisibility(View.GONE);
                    	}
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    	if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    	if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
                    	if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);

                            // Posted so the scroll happens after the dialog has laid out its
                            // content and the saved offset can be reached.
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
                    	if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    	if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
                    	if (valueView != null) {
                    		valueView.setVisibility(View.GONE);
                    	}
                    }
                }
                break;

            // Picks how to fetch info for the pending track: live streams query stream statistics,
            // asset tracks read metadata from the packaged file, and other tracks read it from
            // their URI. With no pending track the dialog is closed.
            case DIALOG_GETTING_INFO: {
                final AudioItem track = pendingTrack;
                if (track != null) {
                	if (track.type.isLiveStream()) {
                		// See if we're not already getting it
                		if (isNewHtml(track.uri)) {
	                		// Stream path: stats open the info dialog; an IO or parse error
	                		// records the URI in lastHtml, and any error clears the fetch state,
	                		// closes the progress dialog and shows a toast.
	                		pendingTrack = track;
	                        StreamInfoTask2.DownloadListener2 streamCallback = new StreamInfoTask2.DownloadListener2() {
	                            @Override
	                            public void onStreamStats(StreamStats stats) {
	                                showTrackInfo(track, stats);
	                            }

	                            @Override
	                            public void onError(String uri, int code) {
	                                if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
	                                    lastHtml = uri;
	                                }
	                                trackInfoTask = null;
	                                pendingTrack = null;
	                                removeDialog(DIALOG_GETTING_INFO);
	                                Toast.makeText(Radio252360.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	                            }
	                        };

	                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamCallback);
	                        trackInfoTask = streamInfoTask;
	                        streamInfoTask.execute(track.uri);
	                        return;
                		}

                        // The same stream failed last time, or has no URI: show the info dialog
                        // with empty stats instead of fetching again.
                        showTrackInfo(track, StreamStats.empty());
                        return;
                	}

                	pendingTrack = track;
                    // Shared by the asset and URI fetches. It clears the fetch state at once and
                    // posts the dialog swap; missing metadata leaves album, artist and year empty,
                    // and the stream statistics field stays empty for these tracks.
                    TrackInfoListener metadataCallback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_INFO);

                                        trackInfoTitle = track.title;
                                        trackInfoAlbum = metadata != null ? metadata.album : "";
                                        trackInfoArtist = metadata != null ? metadata.artist : "";
                                        trackInfoYear = metadata != null ? metadata.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (track.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String fileName = track.uri;
                            // Asset paths are relative to the list's folder when it has one.
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                fileName = playlist.folder + "/" + fileName;
                            }
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor; the catch then closes the progress dialog with an error
                            // toast.
                            assetInfoTask.execute(getAssets().openFd(fileName));
                            return;
                        } catch (IOException ie) {
                            ie.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        Toast.makeText(Radio252360.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            return;
                        }
                    }

                    // Neither live stream nor asset: read metadata from the URI.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(metadataCallback);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(track.uri);
                    return;
				}

	            // No track to fetch, so the progress dialog is removed on a later pass of the UI
	            // thread rather than while it is being prepared.
	            if (handler != null)
	                handler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                        removeDialog(DIALOG_GETTING_INFO);
	                    }
	                });
	            break;
            }
        }
    }

    /**
     * Handles the control bar. Play, pause and stop need the service; previous and next go to the
     * service only when it holds this list, otherwise they just move this list's current index and
     * redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        Intent intent;

        int id = view.getId();

        // Hands the list to the service before starting it, so play resumes from this list's
        // current index, or 0 without a list.
        if (id == R.id.play)
        {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PLAYLIST;

                intent = new Intent(audioService.getPlayAction(), null, Radio252360.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, Radio252360.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, Radio252360.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Send back to service if we're playing this playlist
            boolean isServicePlayingMusic = isServicePlayingThisPlaylist();
            // When the service is on another list, previous only moves the local index, shown by
            // redrawing the rows.
            if (isServicePlayingMusic) {
                intent = new Intent(audioService.getPreviousAction(), null, Radio252360.this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(Radio252360.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            boolean isServicePlayingMusic = isServicePlayingThisPlaylist();
            if (isServicePlayingMusic) {
                intent = new Intent(audioService.getNextAction(), null, Radio252360.this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(Radio252360.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL; the toast states the new
            // mode.
            Playlist.ShuffleMode mode = getPlaybackMode();;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing list or
            // mode as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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
     * When both buttons exist exactly one is visible: pause only when the caller says playing and
     * the service holds this list. Example: playing on another list still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isServicePlayingMusic = isPlaying && isServicePlayingThisPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isServicePlayingMusic == true)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isServicePlayingMusic == true)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * Decodes the context menu choice: the item id is the row position and the group is the
     * action. An id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId) {
            // The fetch itself starts in the progress dialog's onPrepareDialog, which reads
            // pendingTrack.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                return true;

            // Setting a sound takes two grants, writing system settings and then storage. With the
            // first already held, go straight to the storage request; otherwise explain and open
            // the settings screen, continuing in onActivityResult.
            case MENU_RINGTONE:
                if (!ringtoneAllowed)
                    return true;

                if (canWriteSettings())
                    requestStoragePermission(MENU_RINGTONE, position);
                else
                    requestSettingsPermission(MENU_RINGTONE, position);
                return true;

            case MENU_NOTIFICATION:
                if (!notificationAllowed)
                    return true;

                if (canWriteSettings())
                    requestStoragePermission(MENU_NOTIFICATION, position);
                else
                    requestSettingsPermission(MENU_NOTIFICATION, position);
                return true;

            case MENU_ALARM:
                if (!alarmAllowed)
                    return true;

                if (canWriteSettings())
                    requestStoragePermission(MENU_ALARM, position);
                else
                    requestSettingsPermission(MENU_ALARM, position);
                return true;
            case MENU_SHARE:
                if (!shareAllowed)
                    return true;

                // Shares a description of the chosen row as plain text; a missing list or item
                // shows a toast and nothing is sent.
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String shareText = buildListeningText(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(Radio252360.this, accentColor));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                        Toast.makeText(Radio252360.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(Radio252360.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;

            // Both play entries start playback at the chosen row.
            case MENU_PLAY_ALL:
            case MENU_PLAY:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Downloads the track and plays it when done. The play intent is wrapped in a
            // PendingIntent handed to the cache service; it carries the list id, manager prefix,
            // title and a second PendingIntent that reloads the saved list, so playback can pick
            // up even if the service was killed meanwhile. Live streams and non-downloadable items
            // are skipped.
            case MENU_DOWNLOADING: {
                if (playlist == null)
                	return true;

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Fresh request codes keep these PendingIntents distinct; with flags 0, one
                    // with the same code and an equal intent would be reused with the extras of
                    // the first.
                    int downloadIndex = RequestCodes.next();
                    Playlist autoplayPlaylist = playlist;
                    String autoplayTitle = audioItem.title;

                    Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, Radio252360.this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                    if (autoplayPlaylist != null)
                    	playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", autoplayPlaylist.id);
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252360_PlaylistManager.getActionPrefix());
                    
                    if (autoplayTitle != null && !autoplayTitle.isEmpty())
                    	playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", autoplayTitle);

                    // If service is killed by system pick up pending autoplay
                    Intent loadIntent = Radio252360_PlaylistManager.createLoadIntent(Radio252360.this, "Radio252360_playlist.json");
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Radio252360.this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(Radio252360.this, downloadIndex, playIntent, 0);
                    if (autoplayIntent != null) {
                        // A bound cache service gets a direct call; otherwise the same request
                        // goes by intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(Radio252360.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
        	}

            // Download only, with AUTOPLAY false and no PendingIntent.
            case MENU_DOWNLOAD: {
                if (playlist == null)
                	return true;

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                    }
                    else {
                        Intent saveIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        saveIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                        saveIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                        startService(saveIntent);
                    }
                }
                return true;
            }

            // Deletes the cached copy for the row's URI, directly or by intent.
            case MENU_DELETE: {
                if (playlist == null)
                	return true;

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null)
                        audioCacheService.delete(audioItem.uri);
                    else {
                        Intent delIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        delIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                        startService(delIntent);
                    }
                }
                return true;
        	}


            // If the row is the service's current item on this list, playback stops first; then,
            // with a bound cache service, the cache size for its URI is reset to 0 and the rows
            // are redrawn.
            case MENU_QUEUE_MARK: {
                if (audioService != null && playlist != null) {
                    boolean refreshNeeded = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                    		&& playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setSize(playlist.getUri(position), 0);
                        refreshNeeded = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(position), 0);
                        refreshNeeded = true;
                    }

                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Needs a bound cache service; cancels any download for the row's URI.
            case MENU_REMOVE_QUEUE_MARK: {
                if (playlist == null || audioCacheService == null)
                	return true;

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
                return true;
            }

            // Pause and stop act only on the row that is the service's current item on this same
            // list; other rows are ignored.
            case MENU_PAUSE: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                    		&& playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio252360.this, audioService.getClass());
                        startService(pauseIntent);
                    }
            	}
            	return true;
            }
            case MENU_STOP: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                    		&& playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio252360.this, audioService.getClass());
                        startService(stopIntent);
                    }
            	}
            	return true;
            }

            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public String[] getParentClassNamesArray() {
       return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {  
    	// Delegates to the shared checker with the "material" key.
    	return parentChecker.isReachable(this, "material");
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252360_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() { return "Radio".toLowerCase() + "_event"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu. The share item is either shown as an icon or removed; the refresh
     * item is kept only when a refresh can happen, and a spinner requested before the menu existed
     * is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
       menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            // enable displayed Share menu item (default is hidden)
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
     
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Handles options: shuffle items leave handled false, so the base class still sees them, and
	 * repeat items count as handled only when a list exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

	    switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
	        	break;
	        }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
	        	break;
	        }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                	handled = true;
            		Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }

	        	break;
	        }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                	handled = true;
            		Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                
	        	break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                	handled = true;
            		Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
	        	break;
            }
	        // Saves list position first, then rebuilds the list by expansion with the spinner
	        // showing.
	        case R.id.refresh: {
	        	handled = true;
	            savePlaybackState();
	            reloadPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
	        	break;
	        }
            case R.id.goto_current_track: {
            	handled = true;
                Toast.makeText(Radio252360.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	break;
            }
            // Share text prefers what the service is playing, adding its URI when the item is
            // remote; otherwise it describes this list's current item; with nothing to say it
            // names the app.
            case R.id.share: {
            	handled = true;
                String musicLabel = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Active items are playing so just share them with some info
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        musicLabel = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (musicLabel.length() > 0)
                            musicLabel += " ";

                        musicLabel += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // otherwise just share the current track
                    musicLabel = buildListeningText(playlist.getCurrentItem());
                }

                if (musicLabel.length() == 0) {
                    musicLabel = getString(R.string.listening_to, AppInfo.getAppName(Radio252360.this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, musicLabel);
                startActivity(shareIntent);
	        	break;
            }
	        case R.id.stop: {
	        	handled = true;
	            if (audioService != null) {
	                Intent intent = new Intent(audioService.getStopAction(), null, Radio252360.this, audioService.getClass());
	                startService(intent);
	            }
	            break;
	       }
	        default:
	            break;
	    }

	    return handled || super.onOptionsItemSelected(item);
	}

    /**
     * Return from the write-settings screen: if the grant now exists and a choice is pending,
     * continue to the storage step; otherwise drop the pending choice.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
	            if (pendingRingtoneType != -1 && pendingItemPosition != -1)
	            	requestStoragePermission(pendingRingtoneType, pendingItemPosition);
			}
			else {
				pendingRingtoneType = -1;
				pendingItemPosition = -1;
			}
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() { 
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    /**
     * A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules telephony out.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * The request code is the menu group passed in requestStoragePermission. On a grant the
     * pending row gets that sound type; a cancelled prompt gives empty arrays and sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
	        case MENU_RINGTONE: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	 	    		setRingtoneFromPlaylist(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case MENU_NOTIFICATION: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	 	    		setRingtoneFromPlaylist(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case MENU_ALARM: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	 	    		setRingtoneFromPlaylist(pendingItemPosition, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
        }
        // The pending choice is cleared after any result, granted or not.
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Reads the player type, binds the audio service unless bound or binding, registers the three
     * local receivers and syncs the controls with whatever the service already holds.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // START action with the list player type; BIND_AUTO_CREATE creates the service if it
            // is not running.
            Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, Radio252360.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
            bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null)
		        broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null)
		        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        
        if (playlistReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null)
	        	broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Show current state
        syncPlaybackUi();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirror of onStart: saves an expandable list unless the manager is busy saving or expanding
     * it, stops background work and blinking, unbinds, unregisters receivers, stops position
     * polling, forgets view references and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (Radio252360_PlaylistManager.isSavingOrExpanding(this) == false)
                savePlaylist();
        }

        // Stop background task
        if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }
        if (progressBlinker != null) {
            progressBlinker.stop();
        }

        // Both flags reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playlistConnection);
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

        if (currentTimeView != null) {
            // Stops the position polling that syncPlaybackUi posted on the time view.
            currentTimeView.removeCallbacks(progressUpdater);
        }
		// Clear view locators
		trackTitleView = null;
		seekBar = null;
        
        hideRefreshAction();
    }

    /**
     * Cancels a running info fetch before the activity goes away and drops the service reference.
     */
    @Override
    public void onDestroy() {
        // Kill background task
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves scroll position, player state and current index on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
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
     * Saves dialog and menu state. The scroll offset is read from the live dialog only while it is
     * showing; otherwise none is stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

		if (pendingTrack != null)
			outState.putParcelable(STATE_TRACK_BEING_QUERIED, pendingTrack);
		
		outState.putString(STATE_LAST_SHOUTCAST_HTML, lastHtml);

    	outState.putBoolean(STATE_TRACK_INFO_VISIBLE, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
            	trackInfoScrollY = view.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

    	outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    	outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    	outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    	outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    	outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    	outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    	
        outState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Formats a share line as title (album, artist, year), listing only parts with text, then
     * appends the URI for remote items; with no title it uses the URI alone. The result is wrapped
     * in the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String listeningText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Examples: album "A", artist "B" and no year give "Song (A, B)"; only year "1999"
                // gives "Song (1999)"; none of the three leaves "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    // Title (album, artist, year)
                    String info = title + " (";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) info += ", " + artist;
                        if (hasYear) info += ", " + year;
                    }
                     else if (hasArtist) {
                        info += artist;
                        if (hasYear) info += ", " + year;
                    }
                    else {
                        if (hasYear) info += year;
                    }
                    info += ")";

                    title = info;
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }

                listeningText = title;
            }
            else {
                // No title: the URI alone, or empty text when that is missing too.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Seeds the manager with a list built from just the name and modes, then asks it to expand the
     * resource arrays and save to the JSON file; the spinner shows until PLAYLIST_EXPANDED or an
     * expand error is received.
     */
    private void reloadPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252360_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252360/radio_playlist_21";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio252360_PlaylistManager.setCurrentPlaylist(expander.build());
        
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252360_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252360_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252360_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252360_track_types);

        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252360_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        showRefreshAction();
    }

    /**
     * Refresh items in the user visible list (recycler view)
     */
    private void refreshPlaylistAdapter()
    {
    	// Creates the adapter the first time and otherwise swaps in the current list, restores the
    	// scroll position, then serves any autoplay request once both list and service exist.
    	if (recyclerView == null)
    		return;
    	
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252360);

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();     	

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Reads as stopped, or paused on another list. Example: a service paused on this
                // very list starts nothing, yet the request is still consumed.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else {
                // Without a pending request this returns early, leaving autoPlayPending as it is.
                if (autoPlayPending == false)
                    return; // Never do this if we're not pending

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Load the playlist from storage; the result is broadcast to the activity
     */
    private void startLoadPlaylist(long maxAgeMillis) {
        // maxAgeMillis is the oldest saved copy to accept. Callers pass 24 hours, or 0.
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.action.LOAD", null, this, Radio252360_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252360_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Private preference file opened by name; shuffle and repeat choices live here, apart from the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPlayerPrefs() {
    	return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The current list's mode wins, then the service's, then SEQUENTIAL. A list whose own mode is
     * null yields null.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved as "listIndex" by savePlaybackState, or to the top when none was
     * saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
         }
    }

    private void savePlaybackState()
    {
        // Get playlist item index and position
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, so the top is
            // saved instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    // Save UI position state to preference
                    editor.putInt("listIndex", listIndex);

                    // Save runtime playlist state for track indicator and restore
                    if (playlist != null) {
                        // Requires playerState to be non-null for name().
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the call
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same list, whether it is playing, paused or stopped.
     */
    private boolean isServicePlayingThisPlaylist() {
        boolean isServicePlayingMusic = false;
        if (audioService != null) {
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                isServicePlayingMusic = true;
            }
        }
        return isServicePlayingMusic;
    }

    /**
     * Brings the loaded playlist in line with the one the service is playing, then hands it to the service.
     */
    private void syncPlaylistWithService(Playlist loadedPlaylist) {
        // Reconciles a freshly loaded list with the service: if the service's list is not equal to
        // the current one but is the same list, the loaded copy takes the service's current index;
        // if it is another list entirely, nothing changes. Otherwise the loaded list takes the
        // service's state and is handed to it, including when the service has no list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise the item is searched by identity, then by URI.
                    // Example: index 3 now holds another track and the playing one is found at 5,
                    // so the loaded list moves to 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Look for current item by identity, then by URI
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = loadedPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1)
                                currentIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the loaded list's index as it was.
                    if (loadedPlaylist.isValidIndex(currentIndex))
                        loadedPlaylist.setCurrentIndex(currentIndex);
                }

                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
        }
    }

    /**
     * Applies the shuffle mode to this list and to the service's list, stores its name in the
     * player prefs and toasts the text if given; menu choices pass null and show no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String shuffleText)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist loadedPlaylist = null;
        if (audioService != null)
            loadedPlaylist = audioService.getPlaylist();

    	if (loadedPlaylist != null) {
        	loadedPlaylist.shuffleMode = mode;
    	}

        // Save state
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

		if (shuffleText != null && shuffleText.length() > 0)
			showToast(shuffleText);
	}

    /**
     * Repeat counterpart of setPlaylistMode; the service is told through setRepeatMode rather than
     * through its list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String repeatText)
    {
    	if (audioService != null)
    		audioService.setRepeatMode(mode);

    	if (playlist != null)
    		playlist.repeatMode = mode;

    	// Save state
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

		if (repeatText != null && repeatText.length() > 0)
			showToast(repeatText);
    }

    /**
     * The list is placed in the manager's current-list slot before the SAVE intent with the file
     * name is sent.
     */
    private void savePlaylist()
    {
    	Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252360.PlaylistManager.action.SAVE", null,
                        this, Radio252360_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252360_playlist.json");
    	Radio252360_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator; before the menu
     * exists the request is remembered in startProgressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            // Menu not ready yet; show it once the menu is created
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels a remembered request, so a spinner asked for before the menu existed does not
     * appear later.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Picks the tint: -1 derives it from the toolbar theme's text colour, keeping the previous
     * value when no theme is set, and any other value is used as given. The accent starts as that
     * tint and takes the theme's accent when available; play, pause, stop and both texts are then
     * tinted.
     */
    private void applyToolbarTheme(int toolbarDefaultColor)
	{
        if (toolbarDefaultColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                this.toolbarDefaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        }
        else
        {
            this.toolbarDefaultColor = toolbarDefaultColor;
        }

        // Try to get accent color, if any, for highlights
        this.toolbarAccentColor = this.toolbarDefaultColor;

        int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), this.toolbarDefaultColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(this.toolbarDefaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(this.toolbarDefaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(this.toolbarDefaultColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
        {
            timeText.setTextColor(this.toolbarDefaultColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(this.toolbarDefaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages are dropped.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
            	toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }

            if (toast != null) {
	            toast.setText(message);
	            toast.show();
            }
        }
    }

    /**
     * Remembers the pending choice, then asks whether to open the system screen that grants
     * writing settings for this package; negative or cancel drops the choice, and OK continues in
     * onActivityResult.
     */
    private void requestSettingsPermission(final int type, final int itemPosition) {
        pendingRingtoneType = type;
        pendingItemPosition = itemPosition;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Open the write system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * Second step: with storage permission already granted the sound is set now; otherwise the
     * system prompt is shown, after a rationale dialog when Android suggests one, and the type
     * doubles as request code for onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int type, final int itemPosition) {
        pendingRingtoneType = type;
        pendingItemPosition = itemPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            // Permission has not been granted and must be requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a dialog with rationale.
            	String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                	message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // pendingRingtoneType still equals the type stored on entry.
                                    ActivityCompat.requestPermissions(Radio252360.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                    break;

                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingItemPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingItemPosition = -1;
                        }
                    });
            } else {
                // Request it directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
    		switch (type) {
    			case MENU_RINGTONE:
    	     	    setRingtoneFromPlaylist(itemPosition, RingtoneManager.TYPE_RINGTONE);
    				break; 
        		case MENU_NOTIFICATION:
        	    	setRingtoneFromPlaylist(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
        			break;
        		case MENU_ALARM:
        	    	setRingtoneFromPlaylist(itemPosition, RingtoneManager.TYPE_ALARM);
        			break;
        		default:
        			break;
    		}

            // Clears the pending choice, since it was used here.
            pendingRingtoneType = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Checks, in order, external storage, the list, the row, that it is not a live stream and that
     * a ringtone has a phone, then starts SetRingtoneService with the item, folder and type. The
     * receiver registered in onStart listens for its RINGTONE_SET and ERROR actions.
     */
    private void setRingtoneFromPlaylist(int index, int ringtoneType)
    {
    	if (isExternalStorageMounted() == false) {
            Toast.makeText(Radio252360.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)) , Toast.LENGTH_LONG).show();
		    return;
    	}

        if (playlist == null ) {
            Toast.makeText(Radio252360.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
    	}
	    
    	AudioItem playItem = null;
	    if (playlist.isValidIndex(index)) {
	    	playItem = playlist.getItem(index);
	    }

	    if (playItem == null) {
            Toast.makeText(Radio252360.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    	return;
	    } 
	    
        if (playItem.type.isLiveStream()) {
	        Toast.makeText(Radio252360.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	    	return;
        }

        if (!isPhoneAvailable()) {
            // Devices without telephony cannot have a ringtone set
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(Radio252360.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent setRingtoneIntent = new Intent(Radio252360.this, SetRingtoneService.class);
	    setRingtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", playItem);
	    setRingtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	    setRingtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	    startService(setRingtoneIntent);
    }

    /**
     * @return true if there is an external storage available with write access.
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

	private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
        // Both buttons share one listener, which tells them apart by its which argument.
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
        alertDialogBuilder.setOnCancelListener(onCancelListener);

        alertDialogBuilder.create().show();
    }

    /**
     * Label used in error toasts; any other type throws, so callers pass only these three.
     */
    private String getRingtoneTypeName(int type)
    {
    	if (type == RingtoneManager.TYPE_RINGTONE)
    		return getString(R.string.ringtone);
    	else if (type == RingtoneManager.TYPE_NOTIFICATION)
    		return getString(R.string.notification_sound);
    	else if (type == RingtoneManager.TYPE_ALARM)
    		return getString(R.string.alarm_sound);
    	else
    		throw new IllegalArgumentException("Invalid type: "+type);
    }

    /**
     * Looks up the time view on first use; if the layout lacks it the text is dropped.
     */
    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTrackTitle(String trackTitle)
    {
    	// Stored even when no view exists, so onSaveInstanceState saves it and the Stopped and
    	// now-playing logic can compare against it.
    	statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Brings the controls in line with the service, but only when it holds this list.
     */
    private void syncPlaybackUi()
    {
        if (audioService != null) {
            if (isServicePlayingThisPlaylist())
            {
                if (audioService.hasCurrentTrack()) {
                    // The title is read from the service only when the cached view is missing, as
                    // after playTrack or onStop cleared it.
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int seconds = audioService.getPosition();

                    if (seconds != -1)
                        setCurrentTimeText(TimeFormatter.format(seconds));
                    else
                        setCurrentTimeText("0:00");

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Removing first keeps a single polling chain on this view; each call
                            // would otherwise add another once-a-second update.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * @return true if the stream info for the given URI has not been fetched last
     */
    private boolean isNewHtml(String uri)
    {
        // A null URI counts as not new, which shows empty stats.
        return (uri != null && !uri.equals(lastHtml));
    }

    /**
     * Fills the track info fields from the item and its stream statistics.
     */
    private void setTrackInfo(AudioItem item, StreamStats stats)
    {
        // stats must be non-null and not the shared empty instance, compared by identity, to fill
        // the stream fields. Example: item "Station" with song "Song" gives the title Station, two
        // line breaks, then Song.
        if (stats != null && stats != StreamStats.empty()) {
            String newline = System.getProperty("line.separator");
            String nowPlaying = stats.getSongTitle();

            trackInfoTitle = nowPlaying.length() > 0 ? item.title + newline + newline + nowPlaying : item.title;

            // Status reads online for any non-zero status value, followed by current and unique
            // listeners, peak, max and bitrate on separate lines.
            trackInfoShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, stats.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Closes the progress dialog and shows the track info dialog for the item.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats)
    {
        // Clears the fetch state at once; the dialog swap is posted through handler to the UI
        // thread.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);

                    setTrackInfo(item, stats);

                    // A new result opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Background pass that reconciles each row's cache entry with the files on disk and with what
     * the service is doing, returning whether any entry changed so onPostExecute can redraw the
     * rows. radio must be set before execute, as it is read without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Radio252360 radio;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean refreshNeeded = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                // Sync all the items in the playlists with the service
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When another list plays, comparing against the empty item makes no row
                    // current.
                    AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();
                    for (int index = 0; index < count; index++) {
                        // Cancellation is checked per row so a cancel from onStop ends the loop
                        // early.
                        if (isCancelled())
                            break;

                        AudioItem item = radio.playlist.getItem(index);
                        if (item == null)
                             continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (radio.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                            // A flagged entry whose file is gone loses its flag.
                            if (cacheItem.cached) {
                                boolean ready = false;

                                if (cacheEnabled && radio.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = radio.audioCacheService.getCachePath(cacheItem.fileName);
                                        File cacheFile = new File(filePath);
                                        if (cacheFile.exists()) {
                                            ready = true;
                                        }
                                    }
                                }

                                if (!ready) {
                                    radio.audioCacheService.setFlag(uri, false);
                            		refreshNeeded = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean ready = false;

                                if (cacheEnabled && radio.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = radio.audioCacheService.getCachePath(cacheItem.fileName);
                                        File cacheFile = new File(filePath);
                                        if (cacheFile.exists()) {
                                            ready = true;
                                        }
                                    }
                                }

                                // A DOWNLOADED entry is flagged if its file exists and otherwise
                                // reset to NONE; either way the rows need a redraw.
                                if (ready) {
                                    radio.audioCacheService.setFlag(uri, true);
                                }
                                else {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }

                                refreshNeeded = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;

                            // Queued rows are downloaded when auto-download is on, skipping live
                            // streams and non-downloadable items.
                            if (downloadEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.download(item.uri);
                                }
                            }
                            // Items not being played by the service are no longer playing
                            else if (itemState == CacheItem.CacheState.PLAYING
                                    || itemState == CacheItem.CacheState.STREAMING) {
                                // Rows still marked playing or streaming but not current are set
                                // to STOPPED.
                                if (!samePlaylist || !isCurrent) {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);

                                	refreshNeeded = true;
                                }
                            }
                        }

                        // Reflect the service state on the current item
                        if (samePlaylist && isCurrent) {
                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED when paused; a stopped service leaves it as it is.
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming() == true) {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                refreshNeeded = true;
                            }
                            else if (radio.audioService.isPaused()) {
                                 radio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                 refreshNeeded = true;
                            }
                        }
                    }
                }
                else {
                    // If service not active clean states
                    int count = radio.playlist.size();
                    // No service: only the file checks run, with no play-state changes.
                    for (int index = 0; index < count; index++) {
                        if (isCancelled())
                            break;

                        AudioItem item = radio.playlist.getItem(index);
                        if (item == null)
                             continue;

                        String uri = item.uri;
                        if (radio.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean ready = false;

                                if (cacheEnabled && radio.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = radio.audioCacheService.getCachePath(cacheItem.fileName);
                                        File cacheFile = new File(filePath);
                                        if (cacheFile.exists()) {
                                            ready = true;
                                        }
                                    }
                                }

                                if (!ready) {
                                    radio.audioCacheService.setFlag(uri, false);
                                    refreshNeeded = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean ready = false;

                                if (cacheEnabled && radio.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = radio.audioCacheService.getCachePath(cacheItem.fileName);
                                        File cacheFile = new File(filePath);
                                        if (cacheFile.exists()) {
                                            ready = true;
                                        }
                                    }
                                }

                                if (ready) {
                                    radio.audioCacheService.setFlag(uri, true);
                                }
                                else {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }

                                refreshNeeded = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }

            return refreshNeeded;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skipped after a cancel or when nothing changed.
            if (!isCancelled() && result && radio.recyclerView != null) {
                // Give Adapter latest state
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
