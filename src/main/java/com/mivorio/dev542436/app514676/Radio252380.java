/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * play, pause and stop controls, a time display that ticks every second while playing and blinks
 * while paused, and a title line kept current by local broadcasts. The playlist is either built
 * straight from array resources or loaded, expanded and saved by the Radio252380_PlaylistManager
 * service, which reports back through broadcasts handled by PlaylistManagerReceiver. Each row's
 * context menu can open a track-info dialog, set a ringtone through SetRingtoneService after the
 * needed permissions, share the track, or act on the audio cache. Service binding and receivers
 * follow onStart and onStop, while dialog and lookup state passes through the saved-instance
 * Bundle.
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
 * The adapter reports row taps through onItemClick and builds row context menus through
 * onCreateItemContextMenu, while onClick serves the play, pause, stop, prev, next, shuffle and
 * repeat views in the inflated controls.
 */
public class Radio252380 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; the stored strings
     * differ from the constant names (for example SAVE_STATE_AUDIO_ITEM is stored under
     * "GettingTrackInfo"), so changing a value means state saved under the old key is no longer
     * found.
     */
    private static final String SAVE_STATE_STATUS_TEXT = "StatusText";
    private static final String SAVE_STATE_AUDIO_ITEM = "GettingTrackInfo";
    private static final String SAVE_STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVE_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String SAVE_STATE_TRACK_TITLE = "TrackInfoTitle";
    private static final String SAVE_STATE_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_STATE_TRACK_ARTIST = "TrackInfoArtist";
    private static final String SAVE_STATE_TRACK_YEAR = "TrackInfoYear";
    private static final String SAVE_STATE_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_STATE_TRACK_DESCRIPTION = "TrackInfoDescription";

    private static final String SAVE_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVE_STAT_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Context menu group ids: onContextItemSelected switches on the group id and reads the row
     * position from the item id; the ringtone, notification and alarm ids 1 to 3 also equal the
     * literal request types 1 to 3 that requestRingtoneSet and onRequestPermissionsResult use.
     */
    private static final int TRACK_INDEX_CONTEXT_MENU_RINGTONE_ID = 1;
    private static final int TRACK_INDEX_CONTEXT_MENU_NOTIFICATION_ID = 2;
    private static final int TRACK_INDEX_CONTEXT_MENU_ALARM_ID = 3;
    private static final int TRACK_INDEX_CONTEXT_MENU_SHARE_ID = 4;
    private static final int TRACK_INDEX_CONTEXT_MENU_INFO_ID = 6;
    /**
     * Further group ids handled by onContextItemSelected; each acts on the row whose index arrives
     * as the menu item id.
     */
    private static final int TRACK_LIST_CONTEXT_MENU_PLAY_WITH_DOWNLOAD_ID = 11;
    private static final int TRACK_LIST_CONTEXT_MENU_ENQUEUE_ID = 12;
    private static final int TRACK_LIST_CONTEXT_MENU_DEQUEUE_ID = 13;
    private static final int TRACK_LIST_CONTEXT_MENU_PLAY_NEXT_ID = 14;
    private static final int TRACK_LIST_CONTEXT_MENU_PLAY_ID_2 = 15;
    private static final int TRACK_LIST_CONTEXT_MENU_PAUSE_ID_2 = 16;
    private static final int TRACK_LIST_CONTEXT_MENU_STOP_ID_2 = 17;
    private static final int TRACK_LIST_CONTEXT_MENU_REQUEUE_ID = 18;
    private static final int TRACK_LIST_CONTEXT_MENU_DELETE_ID = 19;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume a pending ringtone request, and it stays clear of the
     * permission request codes 1 to 3.
     */
    private static final int RINGTONE_WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: DIALOG_GET_TRACK_INFO
     * is the progress dialog whose preparation starts the lookup, and DIALOG_TRACK_INFO shows the
     * result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean loggingEnabled = true;

    // check if your parent is still around and you can reach it
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Constant switch; the callers in this class call it without using the returned value.
     */
    private static boolean isSeekEnabled()
    {
        return false;
    }

    private static boolean isTimeDisplayEnabled()
    {
        return true;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    private static boolean isAudioCacheEnabled()
    {
        return false;
    }

    /**
     * Returns the local playlist's repeat mode, or OFF when there is no playlist or its mode is
     * null; PlaylistManagerReceiver uses it to carry the current mode onto a freshly loaded
     * playlist.
     */
    private Playlist.RepeatMode getDefaultRepeatMode()
    {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static checker shared by every instance of this activity, passing
        // "material" as its second argument.
        return parentChecker.isReachable(this, "material");
    }

    // the list of activity class names that can be used to go back up the heirarchy
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio252380_activity_title);
    }

    /**
     * -1 marks "not yet read"; onCreate fills it once from AppInfo, and it is passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int defaultAccentColor = -1;

    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle; saved in the Bundle and shown again in onCreate, and
     * compared against the no_track string when deciding whether to blank the title.
     */
    private String statusText;
    /**
     * Set only in onServiceConnected and cleared in onDestroy, so it stays null until the bind
     * completes and every user checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog to fill the sections and by onSaveInstanceState to capture the scroll
     * offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; reset to 0 for every new result, saved while the dialog
     * shows, and applied by a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog sections; an empty or null value hides that section's heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is pending; set before showDialog(DIALOG_GET_TRACK_INFO), saved in
     * the Bundle so a recreated activity restarts the lookup, and cleared when a result or error
     * arrives or the progress dialog is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running info lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose stats query failed with an IO or parse error; isNewBadHtml
     * compares against it so that stream is shown with empty stats instead of being queried again,
     * and volatile makes a write from another thread visible here.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is built by the manager service from the array resources; it enables
     * loading, saving and the refresh action, and survives recreation through the Bundle.
     */
    private boolean playlistIsExpandable;
    private boolean autoPlayFirstTrack;
    /**
     * Set when the framework asks for a non-configuration instance and cleared on every pause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when needRefreshAction is false or the menu has not been
     * created yet.
     */
    private MenuItem mRefresh;
    /**
     * Records that the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * shows it once mRefresh is available.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be visible; set just before showDialog and cleared by the
     * dialog's OK button or cancel, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen; replaced wholesale when the manager broadcasts a loaded or
     * expanded playlist.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The ringtone request type (1 to 3) and row held while a permission dialog or the settings
     * screen is open; -1 in either means nothing is pending, and every outcome path resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingPosition = -1;
    /**
     * Re-read from the podcast preferences on each onStart.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting colours; applyToolbarColor overwrites them from onCreate and again from
     * onToolbarSwatchReady.
     */
    private int controlColor = -536870913;
    private int controlSecondaryColor = -536870913;
    /**
     * audioServiceBinding is set as soon as bindService is called so onStart does not bind twice
     * while a connection is pending; onStop resets both flags after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Feature switches that gate both the context menu entries and their handling in
     * onContextItemSelected; with false, an entry is neither added nor acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the time-text blink, flipped on every timer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is constructed, so runnables posted from lookup callbacks
     * run on that thread's looper.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected or refreshList first has both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, syncs the controls with the service, adopts or hands over the playlist, then
     * performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            isTimeDisplayEnabled();
            syncPlaybackUi();

            // A paused service on this playlist starts the blinking time display right away, since
            // no state broadcast may arrive to trigger it.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            // With no local playlist yet (still loading), nothing is reconciled here;
            // PLAYLIST_LOADED later calls syncServicePlaylist instead.
            if (playlist != null && audioService != null)
            {
                // If we don't have a playlist or it's different, get the one from the service
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Same logical playlist: the activity takes the service's instance so both
                    // share one object with its current index and state, and the adapter is
                    // pointed at it too.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist or an empty one, so it gets this screen's list;
                    // a non-empty different playlist in the service is left untouched.
                    audioService.setPlaylist(playlist); // Set the playlist from this host
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                }

                isAudioCacheEnabled();

                // An explicit track from the intent wins over auto-playing the first track, and
                // both are cleared so a later reconnect does not play again; for example
                // AutoPlayTrack=2 leads to playTrackAt(2) here.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                    return;
                }

                if (autoPlayFirstTrack)
                {
                    playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Loads the cache file named "audio_cache.dat" and then switches the service to this
            // screen's "Radio252380_cache.dat".
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheServiceBound = true;
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252380_cache.dat");
            isAudioCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioCacheServiceBound = false;
            trackInfoLoader = null; // If the service has disconnected then it won't be useful
            isAudioCacheEnabled();
        }
    };

    /**
     * Each tick applies blinkVisible and then flips it, so ticks alternate hidden, visible,
     * hidden; stopTimeBlink forces the text visible when blinking ends.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeText != null)
            {
                timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Writes the service position every second and reposts itself only while the service reports
     * playing, so the chain ends by itself after a pause or stop; a position of -1 is shown as
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int positionInSeconds = audioService.getPosition();

                    if (positionInSeconds != -1)
                    {
                        seekBar.setProgress(positionInSeconds);
                        setTimeText(TimeFormatter.format(positionInSeconds));
                    }
                    else
                    {
                        seekBar.setProgress(positionInSeconds);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // With a seek bar present the next tick is posted through the seek bar;
                        // without one it goes through the time text below.
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }

                isTimeDisplayEnabled();
                int positionInSeconds = audioService.getPosition();

                if (positionInSeconds != -1)
                {
                    setTimeText(TimeFormatter.format(positionInSeconds));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    timeText.postDelayed(this, 1000L);
                }
            }
        }
    };

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored before any playlist or service is touched.
        if (position < 0)
        {
            return;
        }

        // Start playback
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Nothing is added for an invalid position, so no menu appears; each entry uses its action
        // as the group id and the row position as the item id, which onContextItemSelected
        // decodes.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem selectedAudioItem = playlist.getItem(position);
            if (selectedAudioItem != null)
            {
                // Only a resolvable item gets its title as header and the track-info entry;
                // otherwise a generic header is shown.
                menu.setHeaderTitle(selectedAudioItem.title);
                menu.add(TRACK_INDEX_CONTEXT_MENU_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // If there isn't a phone, don't expose the ringtone option to the user
            if (ringtoneEnabled && hasCellularPhone())
            {
                menu.add(TRACK_INDEX_CONTEXT_MENU_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(TRACK_INDEX_CONTEXT_MENU_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(TRACK_INDEX_CONTEXT_MENU_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled)
            {
                menu.add(TRACK_INDEX_CONTEXT_MENU_SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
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
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private void syncPlaybackUi()
    {
        // Does nothing until the service is bound and holds this playlist; each state broadcast
        // and reconnection calls it again.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // A null cached title view doubles as a refresh marker: playTrackAt and onStop
                // clear it, so the next sync re-reads the now-playing text through setTrackTitle,
                // which looks the view up again.
                if (trackTitleText == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int positionInSeconds = audioService.getPosition();

                String sTime;

                if (positionInSeconds != -1)
                {
                    sTime = TimeFormatter.format(positionInSeconds);
                }
                else
                {
                    sTime = "0:00";
                }

                setTimeText(sTime);

                if (audioService.isPlaying() && timeText != null)
                {
                    // The pending tick is removed before reposting so repeated syncs leave a
                    // single one-second chain running.
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only when playing and the service holds this playlist; exactly one of the
        // two buttons is visible at a time, and views are looked up lazily.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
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
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBadHtml(String url)
    {
        // False for a null URL, so a null URI counts as already failed and is shown with empty
        // stats rather than queried.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileOnDisk(String path)
    {
        // False when the cache service is not bound or the path is empty; otherwise checks for the
        // file at the path the cache service maps it to.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    private void showTrackInfo(final AudioItem item, final StreamStats stats)
    {
        // Cleared on the calling thread before posting, so a state save or dialog cancel in
        // between sees no lookup pending.
        trackInfoTask = null; // Ensure task gets cleared BEFORE funneling to UI thread
        trackInfoItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setStreamTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // info dialog only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setStreamTrackInfo(AudioItem item, StreamStats stats)
    {
        String shoutcastText;
        // The empty stats are recognised by reference comparison with StreamStats.empty(), as
        // passed by onPrepareDialog for a stream that already failed.
        if ((stats != null) && (stats != StreamStats.empty()))
        {
            final String newLine = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0)
            {
                // With a song title the dialog title gets two line separators between station and
                // song, such as "Station", blank line, "Song Name".
                trackInfoTitle = item.title + newLine + newLine + stats.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline from a non-zero status, current and unique listeners,
            // peak, maximum, and bitrate, each formatted by its string resource.
            shoutcastText = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + newLine
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + newLine
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + newLine
                    + getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Streams have no tag fields, so these sections are blanked and hidden by onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives the outcome of a live-stream stats query. Success ends in showTrackInfo; an error
     * closes the progress dialog and says so.
     */
    final class ResolvedTrackListener implements StreamInfoTask2.DownloadListener2
    {
        private Radio252380 activity;
        private AudioItem item;

        ResolvedTrackListener(Radio252380 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onStreamStats(StreamStats stats)
        {
            // showTrackInfo clears the pending task and posts the dialog work to the UI handler.
            activity.showTrackInfo(item, stats);
        }

        @Override
        public void onError(String uri, int code)
        {
            // Remember the stream so it isn't queried again
            if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
                activity.lastBadHtml = uri;
            // Clears the pending lookup before closing the progress dialog, so a later cancel
            // finds no task to stop.
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the tag lookup for a non-live item. On success it fills the fields from the result,
     * or falls back to the item title when the result is null.
     */
    final class InfoLoadListener implements TrackInfoListener
    {
        private Radio252380 activity;
        private AudioItem item;

        InfoLoadListener(Radio252380 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo audioInfo)
        {
            // Cleared before posting, for the same reason as in showTrackInfo.
            activity.trackInfoTask = null; // Ensure task gets cleared BEFORE funneling to UI thread
            activity.trackInfoItem = null;
            if (activity.uiHandler != null)
            {
                activity.uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activity.removeDialog(DIALOG_GET_TRACK_INFO);

                        if (audioInfo != null)
                        {
                            activity.trackInfoTitle = audioInfo.title;
                            activity.trackInfoAlbum = audioInfo.album;
                            activity.trackInfoArtist = audioInfo.artist;
                            activity.trackInfoYear = audioInfo.year;
                        }
                        else
                        {
                            // If there's nothing to display then just use the title and the description
                            activity.trackInfoTitle = item.title;
                            activity.trackInfoAlbum = "";
                            activity.trackInfoArtist = "";
                            activity.trackInfoYear = "";
                        }
                        // Non-live items never show the stream status section, and the description
                        // always comes from the playlist item rather than from the tag result.
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;

                        activity.showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Posted when the asset file for a lookup cannot be opened; closes the progress dialog and
     * reports that the item could not be read.
     */
    final class ResolveFailureRunnable implements Runnable
    {
        private AudioItem item;
        private Radio252380 activity;

        ResolveFailureRunnable(Radio252380 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run()
        {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when the progress dialog is prepared with no item to look up; closes it and shows the
     * no_track text through the shared toast.
     */
    final class NoTrackRunnable implements Runnable
    {
        private Radio252380 activity;

        NoTrackRunnable(Radio252380 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            activity.showToast(activity.getString(R.string.no_track));
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancel)
    {
        // One listener serves both buttons and tells them apart by the which value; dismissing
        // with back or outside the dialog goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(cancel)
            .create()
            .show();
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime write-settings grant, so writing is always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void requestWriteSettingsPermission(int ringtoneType, int position)
    {
        // save these for when permission request returns
        pendingRingtoneType = ringtoneType;
        // Kept so onActivityResult can resume the request once the user returns from the settings
        // screen.
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI points the system write-settings screen at this
                            // application's own entry.
                            writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                            startActivityForResult(writeSettingsIntent, RINGTONE_WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                            break;
                        }

                        default:
                        {
                            // Declining clears the pending request so a later activity result does
                            // not act on it.
                            pendingRingtoneType = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingPosition = -1;
                }
            });
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasCellularPhone()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a phone; otherwise any phone type other
        // than NONE counts.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
            {
                // Only the three RingtoneManager types have labels; any other value throws, so
                // callers pass only those.
                throw(new IllegalArgumentException("Invalid type: " + ringtoneType));
            }
        }

        return getString(resId);
    }

    private void requestRingtoneSet(int requestType, int position)
    {
        // save these for when permission request returns
        pendingRingtoneType = requestType;
        // Saved first because a permission request returns later through
        // onRequestPermissionsResult, which reads pendingPosition.
        pendingPosition = position;

        // Check if we are allowed to write to external storage
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The pending type 1 to 3 doubles as the permission request
                                    // code, so onRequestPermissionsResult can map the answer back
                                    // to a ringtone type.
                                    ActivityCompat.requestPermissions(Radio252380.this,
                                            new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                            pendingRingtoneType);
                                    break;
                                }

                                default:
                                {
                                    pendingRingtoneType = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRingtoneType = -1;
                            pendingPosition = -1;
                        }
                    });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                    requestType);
            return;
        }

        // Permission has already been granted
        switch (requestType)
        {
            case 1:
            {
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    private void setRingtone(int selectedIndex, int ringtoneType)
    {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and a phone only for the ringtone type; each failure shows its own toast and stops.
        if (!isExternalStorageMounted())
        {
            // Show error telling user why we can't continue
            Toast message = Toast.makeText(
                    this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            message.show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(selectedIndex))
            {
                item = playlist.getItem(selectedIndex);
            }
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast message = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                    message.show();
                    return; // can't set live stream for ringtone
                }

                // Notification and alarm sounds are still allowed on a device without a phone.
                if ((!hasCellularPhone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast message = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                    message.show();
                    return; // can't set ringtone on a device without a phone
                }

                // Set the ringtone
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                // The service gets the item, the playlist folder and the type; its outcome comes
                // back as a broadcast to SetRingtoneReceiver.
                setRingtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setRingtoneIntent);
            }
            else
            {
                Toast message = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                message.show();
            }
        }
        else
        {
            Toast message = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            message.show();
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // The mode is written to both the local and the service playlist, which may be the same
        // object after onServiceConnected.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist list = null;

        if (audioService != null)
        {
            list = audioService.getPlaylist();
        }

        if (list != null)
        {
            list.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                // Persisted by enum name under "PLAYLIST_MODE"; commit writes synchronously.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // Menu paths pass null for a silent change, while the shuffle indicator passes a message
        // to toast.
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            // The service receives the mode through its setter, the local playlist by direct field
            // write, and the preference "REPEAT_MODE" stores the enum name.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing; otherwise the single toast's text is replaced and
        // shown again.
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a newly loaded playlist to the service while keeping the service's current track;
        // with no service or no new list nothing happens.
        if (audioService != null && newPlaylist != null)
        {
            // Check if we were previously playing and if so, are we still?
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's list is not the local one and not the same logical playlist
                // as the new one, the method returns early and the service keeps its other
                // playlist.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The saved index is trusted only when the service's item at that index is
                    // still its current item.
                    int index = servicePlaylist.getCurrentIndex();

                    // We only want to change the current track if it is different
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // If we couldn't sync cleanly by position we'll do it by the item or its URL
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // Otherwise the current item is searched in the new list by item and
                            // then by URI; for example if it sat at index 3 and now sits at 5,
                            // indexOf gives 5, and a miss on both leaves -1, which is not applied.
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Sync up the playback state
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            // The index is set on the local playlist before the service receives it, so the
            // service starts at that track.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter, which relies on recyclerView from onCreate; a
        // missing item or service means nothing starts.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
            // The play action goes out through startService with the track index in an extra, so
            // playback starts even if the bind below has not completed.
            startService(audioIntent);

            // Cleared so the next syncPlaybackUi refreshes the title from the service.
            trackTitleText = null;
            if (!audioServiceBound)
            {
                // Bind to Service
                audioServiceBinding = true;
                // When not yet bound, binds with the same intent and returns; onServiceConnected
                // then refreshes the controls.
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            syncPlaybackUi();
        }
    }

    private void applyToolbarColor(int swatchColor)
    {
        // -1 means no swatch colour: the text colour of the toolbar theme is used when that theme
        // attribute resolves, and otherwise controlColor keeps its current value.
        if (swatchColor == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                controlColor = swatchColor;
            }
        }
        else
        {
            controlColor = swatchColor;
        }

        controlSecondaryColor = controlColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            // The secondary colour is the toolbar theme's accent, with controlColor as the
            // fallback handed to getAccentColor.
            controlSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
        }

        // Set the play, pause, and stop image buttons and the text
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null)
        {
            // SRC_IN replaces the icon's colour while keeping its shape, so each button takes
            // controlColor.
            imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null)
        {
            imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }

        TextView elapsedTime = (TextView) findViewById(R.id.time_current);
        if (elapsedTime != null)
        {
            elapsedTime.setTextColor(controlColor);
        }

        imageButton = (ImageView) findViewById(R.id.stop);
        if (imageButton != null)
        {
            imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252380_activity_title);

        // MUST set layout resource BEFORE inflating
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps whatever id the inflated layout root declares instead of replacing it.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null)
            {
                // Somehow failed to inflate
                controls.setVisibility(View.GONE);
            }
        }

        // The controls stub has been inflated above, so these lookups can find the buttons.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccentColor == -1)
        {
            defaultAccentColor = AppInfo.getAccentColor(this);
        }

        boolean restoringTrackInfo;

        if (b != null)
        {
            // A dialog that was showing, or a lookup in flight, counts as restoring track info,
            // which later selects the shorter load age.
            restoringTrackInfo = b.getBoolean(SAVE_STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = b.getString(SAVE_STATE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) b.getParcelable(SAVE_STATE_AUDIO_ITEM);
            if (trackInfoItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = b.getString(SAVE_STATE_TRACK_TITLE);
            trackInfoAlbum = b.getString(SAVE_STATE_TRACK_ALBUM);
            trackInfoArtist = b.getString(SAVE_STATE_TRACK_ARTIST);
            trackInfoYear = b.getString(SAVE_STATE_TRACK_YEAR);
            trackInfoShoutcast = b.getString(SAVE_STATE_TRACK_SHOUTCAST);
            trackInfoDescription = b.getString(SAVE_STATE_TRACK_DESCRIPTION);
            trackInfoScrollY = b.getInt(SAVE_STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = b.getString(SAVE_STATE_STATUS_TEXT);
            if (statusText != null)
            {
                // The restored title is shown immediately, before the service connects.
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = b.getBoolean(SAVE_STAT_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = b.getBoolean(SAVE_STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = b.getBoolean(SAVE_STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Now that we know why we were created check for intent we were invoked with
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not auto-play again.
        if (intent != null && b == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;
        // When the manager is idle, an expandable playlist is requested from it and a fixed one is
        // built from resources here; when it is busy, the pending load will broadcast its result.
        if (!Radio252380_PlaylistManager.isLoading(this))
        {
            // Figure out if the data for this playlist can be expanded at runtime
            playlistIsExpandable = Playlist.isExpandable(
                    this, R.array.Radio252380_track_types, R.array.Radio252380_track_files);

            if (playlistIsExpandable)
            {
                needRefreshAction = true; // actions need to be available even if there is an error.
                // The load passes a maximum age of 86400000 ms (one day) normally and 0 when track
                // info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252380/radio_playlist_39";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Radio252380_track_files,
                        R.array.Radio252380_track_titles,
                        R.array.Radio252380_track_descriptions,
                        R.array.Radio252380_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                // With no playlist yet, getPlaylistMode falls back to the service's mode or
                // SEQUENTIAL; repeat always starts OFF.
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                // Builds the adapter for the new list and runs any auto-play.
                refreshList();
            }
        }
        else
        {
            if (b == null)
            {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(
                        this, R.array.Radio252380_track_types, R.array.Radio252380_track_files);
            }

            if (Radio252380_PlaylistManager.isExpanding(this))
            {
                // An expansion already running shows the spinner, deferred until the menu exists
                // if needed.
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null)
        {
            displayRotation = disp.getRotation();
        }

        // Theme defaults apply until onToolbarSwatchReady supplies real colours.
        applyToolbarColor(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == RINGTONE_WRITE_SETTINGS_PERMISSION_REQUEST_CODE)
        {
            // Resumes only when write permission is now granted and both pending values are set;
            // requestRingtoneSet then still checks the storage permission.
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingPosition != -1)
                {
                    requestRingtoneSet(pendingRingtoneType, pendingPosition);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        }

        // Every request code, including 50, also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Each pause stores the scroll position and playback summary, so a later refreshList
        // scrolls back there.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle b)
    {
        super.onSaveInstanceState(b);

        // The item is stored only while a lookup is pending, so onCreate can tell whether to
        // restart it.
        if (trackInfoItem != null)
        {
            b.putParcelable(SAVE_STATE_AUDIO_ITEM, trackInfoItem);
        }

        b.putString(SAVE_STATE_LAST_BAD_HTML, lastBadHtml);
        b.putBoolean(SAVE_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            // Scroll is read from the live dialog view only while it shows; otherwise no value is
            // written and onCreate reads the default 0.
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                b.putInt(SAVE_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        b.putString(SAVE_STATE_TRACK_TITLE, trackInfoTitle);
        b.putString(SAVE_STATE_TRACK_ALBUM, trackInfoAlbum);
        b.putString(SAVE_STATE_TRACK_ARTIST, trackInfoArtist);
        b.putString(SAVE_STATE_TRACK_YEAR, trackInfoYear);
        b.putString(SAVE_STATE_TRACK_SHOUTCAST, trackInfoShoutcast);
        b.putString(SAVE_STATE_TRACK_DESCRIPTION, trackInfoDescription);
        b.putBoolean(SAVE_STAT_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
        b.putBoolean(SAVE_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        b.putBoolean(SAVE_STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        b.putString(SAVE_STATE_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle b)
    {
        super.onRestoreInstanceState(b);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react to a restart, after refreshing the ad.
        if (playlistIsExpandable)
        {
            AdManager.refresh();

            // Check and see if we previously expanded
            PlaylistStatus status = Radio252380_PlaylistManager.readStatus(this);
            // An expanded playlist is expanded again, while a saved one reloads with the one-day
            // maximum age; other statuses leave the list as is.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                // Load if playlist is saved and needs refreshing
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no background colour, which leaves the controls bar unchanged; the text colour
        // always goes to applyToolbarColor, which also treats -1 as "use the theme".
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            // Stops any running lookup before the activity goes away, and clears the pending item
            // and service reference.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Off the UI thread, reconciles the cache service's entries for each playlist item with the
     * files on disk and with what is playing, returning true when any entry changed so the list is
     * redrawn.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio252380 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Playlist list = activity.playlist;
            boolean result = false;

            if (list != null && activity.audioCacheService != null)
            {
                // With the cache disabled, every cached flag is cleared, because the disk check is
                // combined with this setting.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean nowPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty placeholder is compared
                    // instead, so no item counts as the current track.
                    AudioItem currentTrack = nowPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < listSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean sameTrack = item.isSameAs(currentTrack);

                            if (activity.audioCacheService.hasEntry(url))
                            {
                                CacheItem ci = activity.audioCacheService.getItem(url);

                                // Make sure we still have the file
                                if (ci.cached)
                                {
                                    // A cached flag whose file is missing, or whose storage is
                                    // off, is cleared.
                                    if (!(storageAvailable && activity.isCachedFileOnDisk(ci.fileName)))
                                    {
                                        activity.audioCacheService.setFlag(url, false);
                                        result = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Downloaded but not flagged: a present file gets the flag, a
                                    // missing one resets the entry to NONE; both count as a
                                    // change.
                                    if (storageAvailable && activity.isCachedFileOnDisk(ci.fileName))
                                    {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cs = ci.state;
                                if (queueEnabled && (cs == CacheItem.CacheState.QUEUED))
                                {
                                    // Only downloadable items get queued again
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (((cs == CacheItem.CacheState.PLAYING) || (cs == CacheItem.CacheState.STREAMING))
                                        && (!nowPlaying || !sameTrack))
                                {
                                    // We aren't playing now, set the state back to stopped
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Check the status of the active track
                            if (nowPlaying && sameTrack)
                            {
                                // The current track's entry follows the live service state:
                                // streaming or playing while playing, PAUSED while paused, and
                                // unchanged when stopped.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the file checks run; consistent entries hit
                    // continue and do not set result.
                    int listSize = activity.playlist.size();

                    for (int i = 0; i < listSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.hasEntry(url))
                            {
                                CacheItem ci = activity.audioCacheService.getItem(url);
                                if (ci.cached)
                                {
                                    if (storageAvailable && activity.isCachedFileOnDisk(ci.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(url, false);
                                }
                                else
                                {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileOnDisk(ci.fileName))
                                    {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The list is redrawn only when the task was not cancelled and reported a change.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        preferredPlayerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor binding, using the START action with player type 3 in
        // the extras.
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            // Bind to Service
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once and nulled on unregister in onStop, so the next onStart
        // registers it again.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until the service is bound; onServiceConnected repeats it then.
        syncPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is written to disk on stop unless the manager is already saving.
        if (playlistIsExpandable && !Radio252380_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        stopTimeBlink();

        if (audioServiceBound)
        {
            // Unbinding ends onServiceConnected callbacks; clearing both flags lets the next
            // onStart bind again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeText != null)
        {
            timeText.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped so the next sync looks them up again and refreshes the title.
        trackTitleText = null;
        seekBar = null;

        // The spinner is collapsed and any deferred request to show it is cleared.
        hideRefreshAction();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is on, the share item is pinned to the toolbar with an icon; otherwise it
        // is removed.
        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                // Always display along with an icon
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be refreshed; a spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction)
        {
            mRefresh = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            mRefresh = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    private void loadPlaylist(long ageInMillis)
    {
        // Asks the manager service to load the JSON file if it is younger than ageInMillis; the
        // answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.action.LOAD", null,
                this, Radio252380_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252380_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
        startService(intent);
    }

    private void showRefreshAction()
    {
        // Expanding the refresh action view shows progress in the toolbar; without the menu item
        // yet, the request is remembered for onCreateOptionsMenu.
        if (mRefresh != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(mRefresh);
            startProgressWhenActionReady = false;
        }
        else
        {
            // show progress once the action exists
            startProgressWhenActionReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if (mRefresh != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefresh);
        }
        // Cleared even when the item is missing, so a later onCreateOptionsMenu does not show a
        // stale spinner.
        startProgressWhenActionReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved before expanding, so the reloaded list can scroll
                // back to it.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                // All-track repeat
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Switch to off
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                // Single-track repeat
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share:
            {
                String sToShare = "";

                // Share text prefers the service's current track: the now-playing text (not the
                // no_track placeholder) inside listening_to, then a space and the URI for a remote
                // item.
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String sTrack = audioService.getNowPlayingText();
                    if ((sTrack != null) && (sTrack.length() > 0) && !sTrack.equals(getString(R.string.no_track)))
                    {
                        sToShare = getString(R.string.listening_to, sTrack);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (sToShare.length() > 0)
                        {
                            sToShare = sToShare + " ";
                        }

                        sToShare = sToShare + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Without a playing track, the local current item is described instead; if
                    // both give nothing, the app name fills listening_to.
                    sToShare = describeTrack(playlist.getCurrentItem());
                }

                if (sToShare.length() == 0)
                {
                    sToShare = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sToShare);

                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                // Both shuffle cases leave handled false, so the superclass also receives these
                // items after the mode change.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop goes to the service as an intent, and with no service the item still
                    // counts as handled.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }

        // Indicate that we processed it, otherwise processing continues
        return handled || super.onOptionsItemSelected(item);
    }

    private void refreshList()
    {
        // load failed or no UI elements loaded yet
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once and later given each new playlist, keeping scroll and
            // view state.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252380));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved in the preferences, or the top when none was saved.
        restoreListPosition();

        // auto play goes here
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play runs only if the service is stopped, or paused on a different
                // playlist, so it never interrupts playback; the request is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without an explicit track, index 0 plays only when auto-play of the first track
                // was requested, under the same stopped or paused rule.
                if (!autoPlayFirstTrack)
                {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }

            autoPlayFirstTrack = false;
        }
    }

    private void setTimeText(String s)
    {
        // The view is looked up lazily; with no such view the text is dropped.
        if (timeText == null)
        {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null)
        {
            timeText.setText(s);
        }
    }

    private void setTrackTitle(String s)
    {
        // statusText is stored even when the view is missing, so the text is still saved and
        // restored.
        statusText = s;

        if (trackTitleText == null)
        {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null)
        {
            trackTitleText.setText(s);
        }
    }

    private void stopTimeBlink()
    {
        // Blinking ends with the time visible so it is not left hidden mid-cycle.
        if (blinkTimer != null && timeText != null)
        {
            blinkTimer.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            // Zeroes the seek bar when the layout has one and always sets the time text to "0:00".
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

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
            // Play pushes the local playlist into the service and plays its current index, or 0
            // without a playlist.
            if (audioService != null)
            {
                // Start playback
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist, prev and next go to the service; otherwise
            // only the local current index moves and the rows are redrawn, without playback.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast message = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                message.show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast message = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                message.show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL, each
            // with a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (mode)
            {
                case OFF:
                {
                    // Switch to single-track repeat
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    // Switch to all-track repeat
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    // Switch to off
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Managed dialogs are prepared on every showDialog, even when reused, so the info lookup
        // is started here rather than in onCreateDialog.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The info dialog is filled only while it should be showing and its view exists.
                if (!showingTrackInfo || (trackInfoView == null))
                {
                    break;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A null or empty title shows the track_has_no_title text.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the artist, album, year, stream and description sections shows heading,
                // divider and text only when its value is non-empty, and hides all three
                // otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out and
                            // the content has its height; only this section restores it.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case DIALOG_GET_TRACK_INFO:
            {
                AudioItem item = trackInfoItem;
                if (item != null)
                {
                    // Live streams query stream stats unless that URI already failed, in which
                    // case the dialog opens at once with empty stats, title and description only.
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            // trackInfoItem stays set while a task runs, so a state save can
                            // restart the lookup after recreation.
                            trackInfoItem = item;
                            ResolvedTrackListener listener = new ResolvedTrackListener(this, item);
                            StreamInfoTask2 task2 = new StreamInfoTask2(listener);
                            trackInfoTask = task2;
                            task2.execute(new String[] { item.uri });
                            break;
                        }

                        showTrackInfo(item, StreamStats.empty());
                        break;
                    }

                    trackInfoItem = item;
                    InfoLoadListener listener = new InfoLoadListener(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try
                        {
                            String filename = item.uri;
                            // A non-empty playlist folder is prefixed to the asset name; for
                            // example folder "tracks" and URI "a.ogg" open "tracks/a.ogg".
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // On failure the pending lookup is cleared and the failure runnable is
                            // posted to close the dialog with a toast.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new ResolveFailureRunnable(this, item));
                            }
                        }
                        break;
                    }

                    // Items that are neither live streams nor assets have their tags read from the
                    // URI.
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[] { item.uri });
                    break;
                }

                // No item is pending, so the posted runnable closes the progress dialog and shows
                // no_track.
                if (uiHandler != null)
                {
                    uiHandler.post(new NoTrackRunnable(this));
                }

                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            // OK and cancel both clear the flag, so a recreated activity does not
                            // show the dialog again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            }

            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;

                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the task and removes the dialog so the next showDialog
                        // creates and prepares it afresh; with no task running nothing else
                        // happens.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestRingtoneSet. grantResults can be empty when the request was
     * interrupted. The pending values are cleared for every code, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // Only the first grant result is checked; the position comes from pendingPosition,
                // saved by requestRingtoneSet.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position set by onCreateItemContextMenu; -1 goes to the
        // superclass.
        int selectedIndex = item.getItemId();

        if (selectedIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case TRACK_INDEX_CONTEXT_MENU_INFO_ID:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(selectedIndex);
                    if (trackItem != null)
                    {
                        // The item is stored first so onPrepareDialog of the progress dialog
                        // starts its lookup.
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }

            case TRACK_INDEX_CONTEXT_MENU_RINGTONE_ID:
            {
                if (ringtoneEnabled)
                {
                    // With write-settings access the request goes on to the storage check;
                    // otherwise the settings screen is requested first and resumes through
                    // onActivityResult.
                    if (canWriteSettings())
                    {
                        requestRingtoneSet(1, selectedIndex);
                        break;
                    }
                    requestWriteSettingsPermission(1, selectedIndex);
                }
                break;
            }

            case TRACK_INDEX_CONTEXT_MENU_NOTIFICATION_ID:
            {
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneSet(2, selectedIndex);
                        break;
                    }
                    requestWriteSettingsPermission(2, selectedIndex);
                }
                break;
            }

            case TRACK_INDEX_CONTEXT_MENU_ALARM_ID:
            {
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneSet(3, selectedIndex);
                        break;
                    }
                    requestWriteSettingsPermission(3, selectedIndex);
                }
                break;
            }

            case TRACK_INDEX_CONTEXT_MENU_SHARE_ID:
            {
                if (shareTrackEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(selectedIndex);
                        if (trackItem != null)
                        {
                            // The row's description is shared through a plain text send intent, or
                            // an error toast is shown when there is no item or playlist.
                            String sToShare = describeTrack(trackItem);
                            if (sToShare.length() == 0)
                            {
                                sToShare = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, sToShare);
                        }
                        else
                        {
                            Toast message = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            message.show();
                        }
                    }
                    else
                    {
                        Toast message = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        message.show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case TRACK_LIST_CONTEXT_MENU_PLAY_WITH_DOWNLOAD_ID:
            {
                if (playlist != null)
                {
                    AudioItem mci = playlist.getItem(selectedIndex);
                    // Only downloadable, non-live items can be downloaded and then played.
                    if (mci != null && mci.isDownloadable() && !mci.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        Playlist originalPlaylist = playlist;
                        String newTrackTitle = mci.title;
                        // The play intent carries the row, player type, playlist id, the manager's
                        // action prefix and the title, plus a PendingIntent that reloads the
                        // playlist JSON.
                        Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", selectedIndex);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);

                        // add the extras needed for reloading the original playlist
                        if (originalPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", originalPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252380_PlaylistManager.getActionPrefix());

                        if (newTrackTitle != null && !newTrackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", newTrackTitle);
                        }

                        Intent loadIntent = Radio252380_PlaylistManager.createLoadIntent(this, "Radio252380_playlist.json");
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Separate RequestCodes.next() values keep the load and play
                        // PendingIntents distinct; the cache service fires the play intent once
                        // the download finishes.
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null)
                        {
                            if (audioCacheService != null)
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true carries the play intent.
                                audioCacheService.startDownload(mci.uri, false, true, pi);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", mci.uri);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast message = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            message.show();
                        }
                    }
                }
                break;
            }

            case TRACK_LIST_CONTEXT_MENU_ENQUEUE_ID:
            {
                if (playlist != null)
                {
                    AudioItem mci = playlist.getItem(selectedIndex);
                    if (mci != null && mci.isDownloadable() && !mci.type.isLiveStream())
                    {
                        // Queues a download without auto-play, directly when the cache service is
                        // bound or otherwise by intent.
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", mci.uri);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.download(mci.uri);
                        }
                    }
                }
                break;
            }

            case TRACK_LIST_CONTEXT_MENU_DEQUEUE_ID:
            {
                // Cancelling a download works only with the cache service bound.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem mci = playlist.getItem(selectedIndex);
                    if (mci != null)
                    {
                        audioCacheService.cancelDownload(mci.uri);
                    }
                }
                break;
            }

            case TRACK_LIST_CONTEXT_MENU_PLAY_NEXT_ID:
            case TRACK_LIST_CONTEXT_MENU_PLAY_ID_2:
            {
                // Both play entries play the chosen row at once.
                playTrackAt(selectedIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case TRACK_LIST_CONTEXT_MENU_PAUSE_ID_2:
            {
                // Pause and stop apply only when the row is the current track of the playlist the
                // service holds.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case TRACK_LIST_CONTEXT_MENU_STOP_ID_2:
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case TRACK_LIST_CONTEXT_MENU_REQUEUE_ID:
            {
                if (audioService != null && playlist != null)
                {
                    boolean modified = false;

                    // If the row is playing in the service it is stopped first; either way its
                    // cached size is set to 0 when the cache service is bound, and the rows are
                    // redrawn when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setSize(playlist.getUri(selectedIndex), 0);
                        }

                        modified = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setSize(playlist.getUri(selectedIndex), 0);
                        modified = true;
                    }

                    if (modified)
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

            case TRACK_LIST_CONTEXT_MENU_DELETE_ID:
            {
                if (playlist != null)
                {
                    AudioItem mci = playlist.getItem(selectedIndex);
                    if (mci != null)
                    {
                        // Deletes the cached file, directly when the cache service is bound or
                        // otherwise by a DELETE intent.
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", mci.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.delete(mci.uri);
                        }
                    }
                }
                break;
            }

            default:
            {
                // Must be a selected group we didn't define
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group returns true, even when its checks stopped it from acting.
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void savePlaylist()
    {
        // Save playlist to disk
        Intent savePlaylistIntent = new Intent("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.action.SAVE", null,
            this, Radio252380_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252380_playlist.json");
        // The manager reads the playlist from this static slot, so it is set before the SAVE
        // intent starts; the PLAYLIST_SAVED reply is ignored.
        Radio252380_PlaylistManager.setLoadedPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio252380_PlaylistManager.class);
        // A bare playlist with this screen's name and modes is handed to the manager, and the
        // intent carries the resource ids it expands from.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252380/radio_playlist_39";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio252380_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252380_track_files);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252380_track_titles);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252380_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252380_track_types);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252380_playlist.json");
        // The manager saves after expanding, which is why PLAYLIST_EXPANDED does not call
        // savePlaylist.
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to 0, the top row, when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1, when no row is fully visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // Also records the playback state name and current index under
                        // "playerState" and "currentTrack".
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True when the service holds the same logical playlist, whether or not it is playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // merge the local playlist with data from the service
                boolean samePlaylist = true;

                // Computed before the local list is replaced: false without a service or when the
                // service holds a different list, true when its playlist is null.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio252380_PlaylistManager.getLoadedPlaylist();

                // Need to check if a playlist was loaded
                if (loadedPlaylist != null)
                {
                    // The loaded list replaces the local one. Repeat and shuffle take this
                    // screen's current modes rather than the file's.
                    playlist = loadedPlaylist;
                    // The loaded list replaces the local one; the screen's current repeat and
                    // shuffle modes are kept.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    // samePlaylist is false whenever audioService is null, so this call always has
                    // a service.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekEnabled();
                    isTimeDisplayEnabled();
                    syncPlaybackUi();

                    // The same resume checks as onServiceConnected run, since the list arrived
                    // after the connection.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }

                    isAudioCacheEnabled();
                }
            }
            else if ("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is built again from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // merge the local playlist with data from the service
                boolean samePlaylist = true;

                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio252380_PlaylistManager.getLoadedPlaylist();

                // Need to check if a playlist was loaded
                if (loadedPlaylist != null)
                {
                    // Handled like a load, except the manager has already saved it and the
                    // playback controls are not resynced.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isAudioCacheEnabled();
                }

                // The spinner is hidden even when no playlist was delivered.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev542436.app514676.Radio252380.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra is parsed by enum name, so an unknown name makes valueOf
                    // throw IllegalArgumentException; only ERROR_EXPANDING hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Both ringtone outcomes are received and leave the screen unchanged.
            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAudioCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored while the service holds another playlist.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);

                // The state name is parsed with valueOf, so a missing or unknown name throws.
                switch (AudioService.PlaybackState.valueOf(statusString))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button, stops blinking and zeroes the
                        // progress.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Stopping blanks the title unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        isSeekEnabled();
                        isTimeDisplayEnabled();
                        // Playing resyncs everything, which also restarts the one-second ticker.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Rows are redrawn after every state change so their play and pause indicators
                // follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 and is formatted as in progressUpdater.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    isTimeDisplayEnabled();
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                String sNowPlaying = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                if ((sNowPlaying != null) && (sNowPlaying.length() != 0))
                {
                    // While the service is stopped and a real title is shown, incoming text is
                    // replaced by an empty string.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        sNowPlaying = "";
                    }
                }
                else
                {
                    // We don't want to display nothing in the top of the screen
                    sNowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(sNowPlaying);
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the title line.
                String mError = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (mError != null)
                {
                    setTrackTitle(mError);
                }
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            // Prefers the local playlist's mode, then the service's, then SEQUENTIAL.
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

    private SharedPreferences getAudioPreferences()
    {
        // Holds the PLAYLIST_MODE and REPEAT_MODE values written by setPlaylistMode and
        // setRepeatMode.
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Example: title "Song", album "A", artist "B", no year and a public URL give "Song (A,
     * B) <uri>" inside the listening_to text. Without a title only the URI is used. Without both,
     * an empty string is still formatted.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String sToShare = "";
        if (audioItem != null)
        {
            String itemTitle = audioItem.title;
            if ((itemTitle != null) && (itemTitle.length() > 0))
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Parentheses are added only when a detail exists, listing album, artist and year
                // in that order with commas; for example artist "B" and year "1999" give "Song (B,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    String details = itemTitle + " (";

                    if (hasAlbum)
                    {
                        details = details + album;

                        if (hasArtist)
                        {
                            details = details + ", " + artist;
                        }

                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        details = details + artist;

                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }

                    itemTitle = details + ")";
                }

                if (audioItem.isRemote())
                {
                    // Only remote items append their URI after a space.
                    sToShare = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + audioItem.uri;
                }
                else
                {
                    sToShare = itemTitle;
                }
            }
            else
            {
                String itemUrl = audioItem.uri;
                if ((itemUrl != null) && (itemUrl.length() > 0))
                {
                    sToShare = audioItem.uri;
                }
            }
        }

        // The result always goes through listening_to, even when sToShare is empty.
        return getString(R.string.listening_to, sToShare);
    }
}
