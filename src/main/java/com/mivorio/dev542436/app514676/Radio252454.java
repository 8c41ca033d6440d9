/*
 * Shows a radio playlist in a RecyclerView and drives the bound AudioService from buttons, menu
 * items and list taps. It keeps the player controls in step with the service through local
 * broadcasts. The playlist is either built straight from resource arrays or loaded, expanded and
 * saved through Radio252454_PlaylistManager, which reports back by broadcast. On each hand-over
 * the activity's Playlist and the service's Playlist are reconciled so the current track and
 * playback state survive a reload. Side features live alongside the player: a track-info dialog
 * fed by background info tasks, download and cache actions, and a ringtone flow that asks for
 * write-settings and storage permission in turn.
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
 * The three listener roles all act on the same pair of objects, the playlist field and the bound
 * audioService. Button clicks arrive through onClick, row taps through onItemClick, and long-press
 * menus through onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio252454 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean DEBUG = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it with the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the accent colour has not been read yet; onCreate fills it from AppInfo only when
     * it is still -1. The same value is passed to AppInfo.getAppName when a share has no track
     * text.
     */
    int accentColor = -1;
    private int swatchColor;
    protected LinearLayoutManager layoutManager;

    /**
     * These track-info fields hold what dialog 2 displays. fillTrackInfo writes them,
     * onSaveInstanceState stores them, and onCreate reads them back, so the dialog can be rebuilt
     * with the same text after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState only
     * while the dialog is showing, is reapplied after layout in onPrepareDialog, and is reset to 0
     * for each freshly fetched item.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable; if it is present on restore, onCreate treats the info request as still in
     * progress.
     */
    AudioItem pendingItem;
    /**
     * The running info task, so the progress dialog's cancel listener and onDestroy can cancel it.
     * showTrackInfo and the error paths set it back to null once a result or failure arrives.
     */
    TrackInfoTask pendingTask;

    // Autoplay and related.
    private int autoPlayIndex = -1;
    /**
     * Together with autoPlayIndex above, this field decides what refreshList and
     * onServiceConnected start playing once both the playlist and the service exist. An index of
     * -1 and a false flag mean nothing is pending, and each is cleared after it has been acted on
     * once.
     */
    private boolean playFirstPending;
    /**
     * True when the track list is loaded from, expanded by and saved through the playlist manager
     * service, rather than built directly from resources. It is saved and restored with the
     * instance state.
     */
    private boolean playlistExpandable;
    private boolean retaining;
    /**
     * Set when a refresh spinner is asked for before the options menu exists. onCreateOptionsMenu
     * starts the spinner then and the flag is cleared.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh menu item. When it is false, onCreateOptionsMenu removes the item
     * entirely.
     */
    private boolean needRefresh;

    // UI
    private View trackInfoView;
    /**
     * Looked up lazily by setCurrentTimeText. The blink timer and the progress updater both post
     * to or toggle this view, so they do nothing useful until it has been found.
     */
    private TextView currentTimeView;
    /**
     * The null value is meaningful here. playTrack and onStop clear this field so the next
     * updateNowPlayingUi re-reads the title from the service, and setTrackTitle then looks the
     * view up again.
     */
    private TextView trackTitleView;
    /**
     * Only resetProgress looks this view up, and onStop sets it back to null. Every user checks
     * for null and falls back to updating just the time text.
     */
    private SeekBar seekBar;
    /**
     * The refresh menu item, kept so the spinner can be expanded or collapsed. It stays null while
     * needRefresh is false.
     */
    private MenuItem refreshItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
    protected RecyclerView recyclerView;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * The list this screen shows. When the service already holds an equivalent list, this may be
     * swapped for the service's own instance so both share one current index.
     */
    private Playlist playlist;
    /**
     * Tint for the control icons and text until applyThemeColors finds a title colour from the
     * theme or the toolbar swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Stream URL whose info request last failed with an IO or parse error. It is written from the
     * info task's error callback and read by differsFromLastFailed. The field is volatile so a
     * write made on another thread is visible to the UI thread.
     */
    volatile String lastFailedUrl;

    /**
     * The ringtone request (type 1, 2 or 3 from the context-menu group) and the track index it
     * applies to. Both are kept across the permission dialogs and the system settings screen, and
     * -1 means no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Dropped when the cache service disconnects.
     */
    private TrackInfoLoader cacheStatusTask;

    // Housekeeping
    private AudioService audioService;
    /**
     * serviceBinding is set as soon as bindService is called, so onStart does not bind a second
     * time while a connection is still pending. Both flags are reset together in onStop after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Filled only after the cache connection completes. Each cache action checks it and, when it
     * is null, falls back to sending an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background reconciliation task; onStop cancels it with interruption and drops it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Feature switches for the context menu. onCreateItemContextMenu adds an entry only when its
     * flag is true, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * A non-null receiver means it is registered with broadcastManager; onStart registers each
     * missing one and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Flipped by every blink tick. It starts false, so the first tick hides the time and the next
     * one shows it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the no-argument constructor while the activity is being built, so it posts to
     * the main thread's looper. Info-task callbacks rely on it to touch views.
     */
    final private Handler uiHandler = new Handler();
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the last one instead
     * of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Display rotation at creation time.
     */
    private int lastRotation = -1;

    /**
     * Get the track title and other text to include in a
     * sharing intent or other function.
     *
     * @param item the item to get the track title for.
     *
     * @return a string suitable for a sharing intent or
     * similar.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // An empty result is still passed through the listening_to format at the end, so callers
        // always get the resource text, possibly with an empty argument.
        String nowPlayingText = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                // We have title info.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ((artist != null) &&
                        (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) &&
                        (year.length() > 0));
                // The extras are joined in the order artist, album, year, with ", " between them
                // inside one pair of brackets. For example, title "Song" with artist "A", no album
                // and year "1999" gives "Song (A, 1999)".
                if (haveArtist || haveAlbum || haveYear)
                {
                    // We have extra info.
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                        {
                            title += ", " + album;
                        }
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        title += album;
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // For a remote item the URI is appended after a space, so "Song (A, 1999)" becomes
                // "Song (A, 1999) " followed by the item's uri.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            }
            else
            {
                // With no title, the bare URI is used, and only if it is non-empty; otherwise the
                // text stays empty.
                String source = item.uri;
                if ((source != null) && (source.length() > 0))
                {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The format argument is the assembled text, so for example "Song (A)" ends up wrapped in
        // whatever the listening_to resource adds around it.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Receives the AudioService through the binder's serviceRef and reconciles the service's
     * playlist with this activity's playlist. It then consumes any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the IBinder to ServiceBinder and get the AudioService object.
            ServiceBinder binder = (ServiceBinder)service;
            // The later null checks guard against serviceRef yielding no service.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first so they reflect whatever the service is already
            // doing before any new track is started.
            updateNowPlayingUi();
            // A service that is paused on this same list makes the time display blink, just as a
            // live Paused broadcast does.
            if ((audioService != null) && isPlayingPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    // User backgrounded the app while paused.
                    startBlinking();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service list means nothing has played yet. The activity's
                // list is handed over, together with player type 3 and autoplay switched off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // New service after not playing anything.
                    // Set up the new instance.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // The service already holds the same playlist;
                    // use its instance to keep its current item.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the service's instance too, so the row marked as
                    // current follows the service.
                    PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An index that came with the launch intent wins over playFirstPending. Both are
                // cleared after one use so a later reconnect does not restart playback.
                if (autoPlayIndex >= 0)
                {
                    // Autoplay from notification.
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstPending = false;
                }
                else
                {
                    // With no launch index, the pending play-first request starts track 0.
                    if (playFirstPending)
                    {
                        // Regular playlist autoplay.
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference, so code guarded by
            // a null check on it can still run.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the IBinder to ServiceBinder and get the AudioCacheService object.
            ServiceBinder binder = (ServiceBinder)service;
            // The bound cache service is used directly from here on, instead of sending intents.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is preloaded before switchTo selects this activity's own cache
            // file; the calls are made in that order.
            cacheService.preload("audio_cache.dat");
            cacheService.switchTo("Radio252454_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Clearing cacheBound does not clear cacheService, but the status task is dropped.
            cacheBound = false;
            cacheStatusTask = null;
        }
    };

    // Blink the "currentTime" widget when paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the time view between VISIBLE and INVISIBLE. Nothing happens until
            // setCurrentTimeText has found the view.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Broadcast receiver for GUI events from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to the audio service's local broadcasts. State changes update the buttons and
         * blinking, position changes update the seek bar and time, and text and error messages go
         * to the title line.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored whenever the service is playing some other playlist, so this
            // screen never shows another list's progress.
            if (!isPlayingPlaylist())
            {
                // We're playing some other mode.
                // Ignore.
                return;
            }

            // The state arrives as the name of an AudioService.PlaybackState constant. valueOf
            // throws IllegalArgumentException for any other name and NullPointerException when the
            // extra is missing.
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action))
            {
                String serviceState = intent.
                        getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.
                        valueOf(serviceState);
                switch (state)
                {
                    // A new track is starting: the service's now-playing text is shown, the pause
                    // button appears, blinking stops, and the seek bar and time are reset to 0 and
                    // "0:00".
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            // Preparing to play a track.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlaybackButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // On stop, progress is reset and the play button shown. The title is blanked
                    // unless it already shows the no_track text, in which case that text is left
                    // in place.
                    case Stopped:
                    {
                        resetProgress();
                        setPlaybackButtons(false);
                        stopBlinking();
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // updateNowPlayingUi restarts the once-a-second progress updates along with
                    // refreshing the time.
                    case Playing:
                    {
                        updateNowPlayingUi();
                        setPlaybackButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts the time display blinking; the
                    // Playing or Preparing states stop it again.
                    case Paused:
                    {
                        setPlaybackButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Make sure the current item icon gets updated.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(
                    action))
            {
                // The position is shown on the seek bar when it exists and is always formatted
                // into the time text by TimeFormatter.
                if (seekBar != null)
                {
                    int currentPosition = intent.
                            getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String format = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(format);
                }
                else
                {
                    int currentPosition = intent.
                            getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    String format = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(format);
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action))
            {
                String nowPlayingText = intent.
                        getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // An empty text is replaced by no_track. A real text is blanked instead when the
                // service reports Stopped and the title does not already read no_track. For
                // example, "Track A" arriving after a stop clears the title rather than showing a
                // finished track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getState() ==
                            AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".
                    equals(action))
            {
                // Not used here.
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action))
            {
                // Error broadcasts without a message leave the title unchanged.
                String errorText = intent.getStringExtra(
                        "com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Works only while the service holds this playlist, so another list's state never reaches
     * these controls.
     */
    private void updateNowPlayingUi()
    {
        if ((audioService != null) && isPlayingPlaylist())
        {
            // hasCurrentTrack covers both playing and paused; otherwise only the time is reset to
            // "0:00".
            boolean isPlayingOrPaused = audioService.hasCurrentTrack();
            if (isPlayingOrPaused)
            {
                // The title is taken from the service only when trackTitleView has been cleared by
                // playTrack or onStop, so it is not reset on every refresh.
                if (trackTitleView == null)
                {
                    String statusText = audioService.getNowPlayingText();
                    setTrackTitle(statusText);
                }

                // -1 from getPosition means no position is known, and "0:00" is shown instead.
                int currentPosition = audioService.getPosition();
                String currentString = "0:00";
                if (currentPosition != -1)
                {
                    currentString = TimeFormatter.format(currentPosition);
                }
                setCurrentTimeText(currentString);
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        // Any queued update is removed before posting a new one, so repeated calls
                        // keep a single once-a-second chain rather than stacking several.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                // Not playing anything.
                String currentString = "0:00";
                setCurrentTimeText(currentString);
            }
            // isPlaying is passed in and setPlaybackButtons ANDs it with isPlayingPlaylist again.
            setPlaybackButtons(audioService.isPlaying());
        }
    }

    /**
     * A self-rescheduling tick. Every 1000 ms it copies the service position to the seek bar and
     * the time text, and it stops rescheduling as soon as the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                // With a seek bar the next tick is posted on the seek bar. Without one it is
                // posted on currentTimeView, which is the view whose callbacks onStop removes.
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        String currentString = TimeFormatter.
                                format(currentPosition);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(currentString);
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // The chain ends by simply not posting again once playback has stopped or
                    // paused.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        String currentString = TimeFormatter.
                                format(currentPosition);
                        setCurrentTimeText(currentString);
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Broadcast receiver for GUI events from PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies playlist manager results. Loaded and expanded lists replace the current one and
         * are synced to the service, a missing saved file triggers an expansion, and expansion
         * errors stop the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A saved list was read back from the file.
            if ("com.mivorio.dev542436.app514676.Radio252454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This check runs before playlist is replaced, so it compares the service's list
                // with the old one. A service with no list at all still counts as a match.
                boolean setOnService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    setOnService = false;
                }
                // Repeat mode is kept from the current list on every load (OFF without one). The
                // saved REPEAT_MODE preference is not applied here.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Shuffle is taken from the old list (or the service, or SEQUENTIAL) before the
                // swap. The user's mode therefore carries over to the newly loaded list.
                Playlist.ShuffleMode shuffleMode =
                        getPlaylistMode();
                // The manager hands the result over through its static current playlist rather
                // than through the intent.
                Playlist newPlaylist = Radio252454_PlaylistManager.
                        getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new list first, so refreshList's autoplay check sees
                    // the updated service state. The list is then written back through the
                    // manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saving right after loading sends setCurrentPlaylist and a SAVE intent to the
                    // manager with the same file name.
                    savePlaylistToFile();

                    // This hand-over happens only when the service was idle or was playing the old
                    // version of this list.
                    if (setOnService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshing afterwards restores the time text, the buttons and, for a paused
                    // service, the blinking.
                    updateNowPlayingUi();
                    if ((audioService != null) && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev542436.app514676.Radio252454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from the resource arrays through
                // expandPlaylist.
                expandPlaylist();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same swap as for a loaded list, without the save step, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean setOnService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    setOnService = false;
                }
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        getPlaylistMode();
                Playlist newPlaylist = Radio252454_PlaylistManager.
                        getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current item by locating it in the
                    // expanded list.
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (setOnService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev542436.app514676.Radio252454.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must be a PlaylistStatus constant name for valueOf, and only
                // ERROR_EXPANDING is acted on.
                String status = intent.getStringExtra(
                        "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both recognised ringtone-service actions are accepted without any further effect.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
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
        }
    }

    /**
     * Background pass over the playlist that brings each cache entry's flag and state in line with
     * the cache files on disk and with what the audio service is playing. It returns Boolean true
     * when anything was changed, so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; every access goes through it rather than through the outer
         * instance.
         */
        Radio252454 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set whenever a cache entry is changed, and reported to onPostExecute.
            boolean foundSomeToUpdate = false;
            // When the cache service is not bound the loop is skipped and false is returned.
            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.cacheService != null))
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // Item states are only tied to playback when the service is on this same
                    // playlist.
                    boolean playingCurrent =
                            activity.playlist.isSamePlaylist(
                                    activity.audioService.getPlaylist());
                    // When another list is playing, a placeholder item stands in for the current
                    // one in the isSameAs comparisons.
                    AudioItem currentItem = playingCurrent ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int n = activity.playlist.size();
                    // isCancelled is checked on every item, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; (i < n) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String src = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only items that already have a cache entry are reconciled here; the
                            // current-item update below also runs for items without one.
                            if (activity.cacheService.hasEntry(src))
                            {
                                CacheItem ci =
                                        activity.cacheService.
                                                getItem(src);
                                if (ci.cached)
                                {
                                    // Internal cache, but caching is disabled
                                    // or the local file can't be found.
                                    if (!(cacheEnabled && activity.isCached(ci.fileName)))
                                    {
                                        // Example: an entry flagged as cached whose file was
                                        // deleted is unflagged and counted as a change.
                                        activity.cacheService.setFlag(
                                                src,
                                                false);
                                        foundSomeToUpdate = true;
                                    }
                                }
                                else if (ci.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download is flagged as cached when its file
                                    // exists and caching is on; otherwise its state goes back to
                                    // NONE. It is counted as a change either way.
                                    if (cacheEnabled && activity.isCached(ci.fileName))
                                    {
                                        activity.cacheService.
                                                setFlag(src, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.
                                                setState(src,
                                                        CacheItem.
                                                                CacheState.
                                                                NONE);
                                    }
                                    foundSomeToUpdate = true;
                                }

                                // The state read here comes from the CacheItem fetched before any
                                // of the updates above.
                                CacheItem.CacheState state = ci.state;
                                // With auto-download on, queued items are downloaded, except items
                                // that cannot be downloaded and live streams.
                                if (autoDownload &&
                                        (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.
                                                STREAMING)) &&
                                        (!playingCurrent || !isCurrent))
                                {
                                    // Example: an item left in PLAYING after the service moved on
                                    // to another track is set to STOPPED.
                                    activity.cacheService.setState(src,
                                            CacheItem.CacheState.STOPPED);
                                    foundSomeToUpdate = true;
                                }
                            }

                            // The service's current item is given STREAMING, PLAYING or PAUSED to
                            // match the service.
                            if (playingCurrent && isCurrent)
                            {
                                // Update the cache state of the current item.
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    // A current item that is neither playing nor paused keeps its
                                    // state and is not counted.
                                    continue;
                                }
                                activity.cacheService.setState(src, state);
                                foundSomeToUpdate = true;
                            }
                        }
                    }
                }
                else
                {
                    // Audio service not running - don't care which track
                    // is current.
                    int n = activity.playlist.size();
                    // Without a service, only the cached flag and the DOWNLOADED state are
                    // reconciled, and playback states are left alone.
                    for (int i = 0; (i < n) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String src = item.uri;
                            if (activity.cacheService.hasEntry(src))
                            {
                                CacheItem ci =
                                        activity.cacheService.
                                                getItem(src);

                                // A flagged entry whose file still exists and with caching on
                                // needs nothing and is skipped.
                                if (ci.cached)
                                {
                                    if (cacheEnabled && activity.isCached(ci.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(
                                            src,
                                            false);
                                }
                                else
                                {
                                    // Only finished downloads can be promoted to cached, so every
                                    // other state is skipped.
                                    if (ci.state !=
                                            CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCached(ci.fileName))
                                    {
                                        activity.cacheService.
                                                setFlag(src, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.
                                                setState(src,
                                                        CacheItem.
                                                                CacheState.
                                                                NONE);
                                    }
                                }
                                // Reached only after one of the two updates above.
                                foundSomeToUpdate = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // The primitive is boxed, so onPostExecute receives a Boolean.
            return foundSomeToUpdate;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object objectResult)
        {
            // Runs on the UI thread; the adapter is redrawn only for a pass that was not cancelled
            // and did change something.
            Boolean result = (Boolean)objectResult;
            // If we had one or more items to update, notify the adapter.
            if (!isCancelled() && result && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binds the current playlist to the list and restores the saved scroll position. It then runs
     * a pending autoplay request when the service is free to take it.
     */
    private void refreshList()
    {
        // Nothing happens before onCreate has found the RecyclerView.
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created on the first call, with this activity as its click and
            // context-menu listener and the radio row layout.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio252454));
        }
        else
        {
            // Later calls swap the adapter's playlist instead of creating a new adapter.
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll is restored from the "listIndex" preference on every refresh.
        restoreListPosition();
        // Autoplay waits until both the playlist and the service exist; if either is missing, the
        // request stays pending.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayIndex >= 0)
            {
                // Playback starts only if the service is stopped, or paused on another list.
                // Example: index 2 arrives while the service is already playing this same list, so
                // the index is dropped and playback is not restarted.
                boolean serviceFollowed = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceFollowed))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else
            {
                // Without an index or a play-first request there is nothing to start.
                if (!playFirstPending)
                {
                    return;
                }
                boolean serviceFollowed = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceFollowed))
                {
                    playTrack(0);
                }
            }
            // The play-first request is used at most once.
            playFirstPending = false;
        }
    }

    /**
     * The time view is looked up on the first use and cached; without it the text is just dropped.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Makes the service play a given index of this playlist and makes sure the activity is bound
     * so its controls follow along.
     */
    private void playTrack(int index)
    {
        // The index is set on the playlist before it is handed over, so the service starts from
        // the right item.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // The item is read through the adapter, so this expects onCreate to have set recyclerView.
        // With no adapter or no service nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null)
        {
            selectedItem = (AudioItem)adapter.getItem(index);
        }
        if ((selectedItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play action and class both come from the running service, and the index travels
            // as the TRACK_INDEX extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio252454.this,
                    audioService.getClass());

            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is cleared so updateNowPlayingUi fetches the new track's title from
            // the service.
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind; onServiceConnected then
            // refreshes the UI.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }

    private void setTrackTitle(String statusLine)
    {
        // The text is kept even when the view is missing, and onSaveInstanceState stores it as
        // "StatusText".
        statusText = statusLine;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(statusLine);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the action-bar items. Items handled here return true without reaching super; every
     * other item is passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Only shows the no_current_track message.
            case R.id.goto_current_track:
            {
                String text = getString(R.string.no_current_track);
                Toast.makeText(Radio252454.this, text,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved first, because the expanded list is bound again through
            // refreshList, which restores it.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // The share text is chosen in order: the service's current track, then the playlist's
            // current item, then the app name.
            case R.id.share:
            {
                String nowPlayingText = "";
                // The service's text is used unless it is empty or equals no_track. The current
                // item's URI is appended when the item is remote.
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0) &&
                            !track.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // When nothing was found, the app name is shared, for example the listening_to
                // text built around the app's name.
                if (nowPlayingText.length() == 0)
                {
                    // No track known; use station or activity title.
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                // A plain-text ACTION_SEND lets the user pick any app that accepts text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        nowPlayingText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The stop request goes through startService with the service's own stop action; it is
            // marked handled even when no service is bound.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio252454.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        // Short-circuit: super is consulted only for items this switch did not handle.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // Play hands the playlist to the service and asks it to play the current index. The
            // index is 0 when there is no playlist, and the playlist's own current index
            // otherwise.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio252454.this,
                            audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    // Player type 3 is sent both on the service object and as an extra, matching
                    // every other hand-over in this class.
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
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
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Radio252454.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio252454.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service only when it is on this list. Otherwise just
                // the playlist's cursor moves and the list is redrawn without any playback.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Radio252454.this, audioService.getClass());
                    startService(intent);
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
                    String text = getString(R.string.error_no_playlist);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Radio252454.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // MANUAL is the advance mode used for a user-initiated move.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    String text = getString(R.string.error_no_playlist);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from
                // getPlaylistMode, and shows a toast naming the new state.
                Playlist.ShuffleMode mode = getPlaylistMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // A list without a repeat mode counts as OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if ((playlist != null) && (playlist.repeatMode != null))
                {
                    repeatMode = playlist.repeatMode;
                }

                // Each tap moves one step through the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF,
                // with a toast for the new mode.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS:
                    {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the options menu. Share and refresh are shown or removed by flags, and a spinner
     * requested earlier is started once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shown, share is forced onto the action bar with its icon.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove sharing menu if not using.
            menu.removeItem(R.id.share);
        }

        // Refresh spinner implementation.
        if (needRefresh)
        {
            // Keeping the item here is what lets startRefreshSpinner expand it later.
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed is started now.
            if (progressPending)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            // With no refresh action the item is removed and the reference cleared, so spinner
            // calls only set progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload gets the inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs a long-press menu choice. The item id carries the playlist position, because
     * onCreateItemContextMenu passes position as the item id, and the group id selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Called when "context menu" item is clicked.
        int index = item.getItemId();
        // An id of -1 is not a row position, so it is left to super.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Track info: the item is remembered and progress dialog 3 is shown. Its
            // onPrepareDialog starts the info fetch.
            case 6:
            {
                // Track info.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Groups 1, 2 and 3 mean ringtone, notification sound and alarm sound. The same number
            // later serves as the ringtone type and as the storage-permission request code that
            // onRequestPermissionsResult matches.
            case 1:
            {
                if (ringtoneAllowed)
                {
                    // Write-settings access is needed first; without it the user is sent to the
                    // system screen, and the storage check follows on return.
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            // Shares the chosen row's text rather than whatever is currently playing.
            case 4:
            {
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // buildNowPlayingText formats even an empty text, so this app-name
                            // fallback runs only when the formatted result itself is empty.
                            if (nowPlayingText.length() == 0)
                            {
                                // No track known; use station or activity title.
                                String appName =
                                        AppInfo.getAppName(this, accentColor);
                                nowPlayingText = getString(R.string.listening_to,
                                        appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    nowPlayingText);
                        }
                        else
                        {
                            String text = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(Radio252454.this, text, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String text = getString(R.string.error_no_playlist);
                        Toast.makeText(Radio252454.this, text, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Download then play. A play PendingIntent for the service is built and handed to the
            // cache service, to be fired once the download is done.
            case 11:
            {
                // Download the item, then play it.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next(). Otherwise
                        // PendingIntents with the same code and equal intents would be merged into
                        // one by the system.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries everything needed to play without this activity:
                        // the index, player type 3, the playlist id, the manager prefix, and the
                        // title when there is one.
                        Intent playIntent = new Intent(
                                "com.mivorio.dev542436.app514676.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX",
                                index);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE",
                                3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252454_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE",
                                    title);
                        }
                        // A nested PendingIntent for loading the playlist file is also attached,
                        // so the list can be loaded from the same JSON file.
                        Intent loadIntent = Radio252454_PlaylistManager.createLoadIntent(this,
                                "Radio252454_playlist.json");
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Flags 0 creates or reuses a matching PendingIntent; if none comes back,
                        // an error toast is shown and the download is not started.
                        PendingIntent service = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (service == null)
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent is
                        // sent carrying the URI, AUTOPLAY true and the play PendingIntent.
                        if (cacheService != null)
                        {
                            cacheService.startDownload(audioItem.uri, false, true, service);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY",
                                    true);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT",
                                    service);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Download only; live streams and items that cannot be downloaded are ignored.
            case 12:
            {
                // Get the AudioItem and pass it to the cache service.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                    {
                        // Without a bound cache service the same request goes out as a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (cacheService == null)
                        {
                            Intent intent = new Intent(
                                    "com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; otherwise the choice does nothing.
            case 13:
            {
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both simply play the chosen row.
            case 14:
            case 15:
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop (16 and 17) act only on the row that is current in the service's copy
            // of this list, so a long press on another row cannot pause the track that is playing.
            case 16:
            {
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Radio252454.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17:
            {
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio252454.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Resets the cache size of the row's URI to 0 and redraws the list. If that row is the
            // one playing on this list, playback is stopped first.
            case 18:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // stopPlayback is called directly on the service, not through an intent.
                        audioService.stopPlayback();

                        if (cacheService != null)
                        {
                            cacheService.setSize(playlist.getUri(index), 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setSize(playlist.getUri(index), 0);
                        refresh = true;
                    }

                    if (refresh)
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
            // Delete: the cached copy is removed through the bound service, or by a DELETE intent
            // when it is not bound.
            case 19:
            {
                // Get the AudioItem and pass it to the cache service.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent(
                                    "com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Unknown groups fall through to super; every group handled above returns true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's item id is the row position, which is how onContextItemSelected finds the
        // item again.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
                String trackTitle = selectedItem.title;
                menu.setHeaderTitle(trackTitle);
                // Track info is offered only for a row whose item exists; the other entries depend
                // only on the flags.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony radio, as judged by hasPhone.
            if (ringtoneAllowed && hasPhone())
            {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets up the controls and the list and restores saved state. It then either asks the manager
     * to load the playlist or builds it from resources; nothing here binds the service, which
     * happens in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The same LocalBroadcastManager instance is used for every register and unregister call.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252454_activity_title);

        // Inflate music controls.
        ViewStub stub = (ViewStub)findViewById(
                R.id.music_controls);
        // The stub is inflated with the radio controls layout. When inflation yields nothing the
        // stub is hidden.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play, pause and stop buttons all route their clicks to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView, since it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.
                recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once; -1 is the not-yet-read marker.
        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when an info dialog was showing or an info request was in progress before
        // recreation.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.
                    getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The failed-URL memory survives recreation, so a stream that just failed is not
            // retried at once.
            lastFailedUrl = savedInstanceState.
                    getString("LastBad7Html");

            // Start right away, if user was previously trying to get info.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the info request was interrupted, so this also counts as
            // restoring track info.
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.
                    getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status line is put back on the title view straight away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // The spinner, refresh-action and expandable flags are restored so onCreateOptionsMenu
            // rebuilds the menu as it was.
            progressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Launch extras are read only on a fresh start, so rotating the screen does not replay a
        // notification's autoplay.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Play-first is switched off here.
        playFirstPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the list,
        // so no new request is made.
        if (!Radio252454_PlaylistManager.
                isLoadingOrExpanding(this))
        {
            // The track types and files arrays decide whether the list goes through the manager or
            // is built here.
            playlistExpandable = Playlist.
                    isExpandable(this,
                            R.array.Radio252454_track_types,
                            R.array.Radio252454_track_files);
            if (playlistExpandable)
            {
                // Load the playlist from the app's internal storage.
                needRefresh = true;
                // A saved file older than one day is not accepted (0 while track info is being
                // restored).
                long interval = DateUtils.DAY_IN_MILLIS; // 24 hours
                if (this.showingTrackInfo || restoringTrackInfo)
                {
                    // Don't expire the file while showing track info.
                    interval = 0L;
                }
                // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
                // which is handled once onStart has registered the receiver.
                requestPlaylistLoad(interval);
            }
            else
            {
                // Build the playlist now from resources.
                Playlist.PlaylistExpander expander = new Playlist.
                        PlaylistExpander(this);
                // The non-expandable list is built from the four resource arrays, with shuffle
                // from getPlaylistMode, repeat off, and this class as the owner.
                expander.name = "Radio252454/radio_playlist_82";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Radio252454_track_files,
                        R.array.Radio252454_track_titles,
                        R.array.Radio252454_track_descriptions,
                        R.array.Radio252454_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                // Built synchronously, so the list is bound right away.
                playlist = loaded.build();
                refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes the flags; after recreation they came from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.
                        isExpandable(this,
                                R.array.Radio252454_track_types,
                                R.array.Radio252454_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner is requested now; progressPending carries it until the menu exists.
            if (Radio252454_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Make sure volume keys control the sound, not the ring tone.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into its layout container.
        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);

        // The default display's rotation at creation time is recorded.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Initialize the rotation corresponding to the current UI state.
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // Theme colours are applied now; a toolbar swatch may override them later through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On returning to the screen, an expandable list is refreshed according to the manager's
        // status. EXPANDED triggers a new expansion; SAVED reloads the file with a one-day maximum
        // age.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio252454_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int colorBkg, int colorTitle)
    {
        // -1 means no swatch colour, so the controls keep their background.
        if (colorBkg != -1)
        {
            swatchColor = colorBkg;
            LinearLayout controls = (LinearLayout)findViewById(
                    R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(colorTitle);
    }

    /**
     * Picks the tint for the controls and applies it to the play, pause and stop icons and to the
     * title and time text.
     */
    private void applyThemeColors(int titleColor)
    {
        // -1 means no swatch title colour. The toolbar theme's text colour is used when a theme is
        // set; otherwise primaryColor keeps its previous value.
        if (titleColor == -1)
        {
            // No swatch found.
            // Check if this theme specified a particular title color.
            int toolbarTheme = ThemeUtils.getThemeResId(
                    this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context themedContext = ThemeUtils.
                        getThemedContext(this,
                                toolbarTheme);
                titleColor = ThemeUtils.
                        getTextColor(themedContext);
                primaryColor = titleColor;
            }
        }
        else
        {
            primaryColor = titleColor;
        }

        // The secondary colour starts as the primary colour and is replaced by the toolbar theme's
        // accent when there is one.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.
                getThemeResId(this,
                        R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context themedContext = ThemeUtils.
                    getThemedContext(this,
                            toolbarTheme);
            secondaryColor =
            ThemeUtils.
                    getAccentColor(themedContext, primaryColor);
        }

        // SRC_IN repaints each icon entirely in the chosen colour while keeping its shape.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }
        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The main audio layout is used for this screen.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Binds the audio service and registers the three local receivers. Each step is skipped when
     * already done, so a repeated onStart is harmless.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is re-read on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Set up necessary bindings to services.
        if (!serviceBound && !serviceBinding)
        {
            // Binding with the START action and player type 3, with BIND_AUTO_CREATE, creates the
            // service if it is not running. The result arrives in onServiceConnected.
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev542436.app514676.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE",
                    3);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Only actions added to each filter are delivered; the DEFAULT category is added to every
        // one.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                // Registration is local to this process through LocalBroadcastManager.
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252454.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252454.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252454.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // On a first start audioService is still null, so this does nothing until
        // onServiceConnected calls it.
        updateNowPlayingUi();
    }

    /**
     * Mirrors onStart. It saves the list and stops the background cache work, the blinking and the
     * progress ticks, then unbinds, unregisters and drops view references.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // An expandable list is saved on leaving, unless the manager is already saving or
            // expanding.
            if (!Radio252454_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistToFile();
            }
        }

        // cancel(true) also interrupts the background thread running the cache pass.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        stopBlinking();

        // Unbinding resets both flags, so the next onStart binds again.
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
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Only ticks posted on the time view are removed here.
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // A null title view makes the next updateNowPlayingUi re-read the title from the service.
        trackTitleView = null;

        // Remove references to views on screen.
        seekBar = null;
        // This also clears progressPending.
        stopRefreshSpinner();
    }

    /**
     * True only when the service holds an equivalent of this screen's playlist. Nearly every UI
     * update from the service is gated on it.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Managed dialogs: showDialog creates each id once through this method and caches it.
     * onPrepareDialog runs on every show, and removeDialog discards the cached one.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Dialog 2 shows the track info. OK and cancel both clear showingTrackInfo, so the
            // dialog is not treated as open after recreation.
            case 2:
            {
                // Track info.
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and its scroll position.
                trackInfoView = inflater.
                        inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int button)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            // Dialog 3 is the indeterminate wait shown while track info is fetched.
            case 3:
            {
                // Getting track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Cancelling stops the running info task and forgets the item. The
                                // dialog is removed so the next request builds a fresh one.
                                if (pendingTask != null)
                                {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            }
            // Other ids are left to the base class.
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the saved track-info fields, or starts the info fetch for dialog 3. It
     * runs on every showDialog, so the fetch starts each time the wait dialog is shown.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // The view is filled only while showingTrackInfo is set.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    View next;
                    TextView tv;

                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    String text = trackInfoTitle;

                    if (tv != null)
                    {
                        // An empty title shows the track_has_no_title text.
                        if ((text != null) && (text.length() > 0))
                        {
                            tv.setText(text);
                        }
                        else
                        {
                            text = getString(R.string.track_has_no_title);
                            tv.setText(text);
                        }
                    }

                    // Each optional field below (artist, album, year, stream stats, description)
                    // follows one pattern. With text, its heading, divider line and value are
                    // shown; without text, all three are set to GONE so no empty section remains.
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    next = trackInfoView.
                            findViewById(R.id.artist_text);
                    final TextView artist = (TextView)next;
                    text = trackInfoArtist;
                    if ((text != null) && (text.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null)
                        {
                            artist.setText(text);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null)
                        {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    next = trackInfoView.
                            findViewById(R.id.album_text);
                    final TextView album = (TextView)next;
                    text = trackInfoAlbum;
                    if ((text != null) && (text.length() > 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null)
                        {
                            album.setText(text);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null)
                        {
                            album.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    next = trackInfoView.
                            findViewById(R.id.year_text);
                    final TextView year = (TextView)next;
                    text = trackInfoYear;
                    if ((text != null) && (text.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null)
                        {
                            year.setText(text);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null)
                        {
                            year.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    next = trackInfoView.
                            findViewById(R.id.shoutcast_text);
                    final TextView shoutcast = (TextView)next;
                    text = trackInfoShoutcast;
                    if ((text != null) && (text.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null)
                        {
                            shoutcast.setText(text);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null)
                        {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    next = trackInfoView.
                            findViewById(R.id.description_text);
                    final TextView description = (TextView)next;
                    text = trackInfoDescription;
                    if ((text != null) && (text.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null)
                        {
                            description.setText(text);
                            description.setVisibility(View.VISIBLE);
                            // The scroll position is applied in a posted runnable, after layout
                            // has given the scroll view its content height.
                            final ScrollView sv = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null)
                            {
                                sv.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null)
                        {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3:
            {
                // The item is captured in a final local so the callbacks below can use it.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams are queried through StreamInfoTask2 for server statistics.
                    if (item.type.isLiveStream())
                    {
                        // A stream whose last query failed is not asked again. Its info is shown
                        // at once with empty stats instead.
                        if (differsFromLastFailed(item.uri))
                        {
                            pendingItem = item;
                            StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2()
                            {
                                @Override
                                public void onStreamStats(StreamStats stats)
                                {
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String uri, int code)
                                {
                                    // Only IO and parse errors are remembered as failures; other
                                    // codes can be retried next time.
                                    if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
                                    {
                                        lastFailedUrl = uri;
                                    }
                                    // On error the pending state is cleared, the wait dialog
                                    // removed and a toast shown, so no info dialog opens.
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                    Toast.makeText(Radio252454.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            };
                            // The task is stored first so the cancel listener and onDestroy can
                            // stop it.
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, StreamStats.empty());
                        }
                        break;
                    }

                    // Local file or asset.
                    pendingItem = item;
                    // Local files and assets report through a TrackInfoListener, and both end in
                    // showTrackInfo.
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        pendingTask = assetInfoTask;

                        try
                        {
                            String name = item.uri;
                            // An asset lives under the playlist's folder when one is set. For
                            // example, folder "songs" and uri "a.mp3" open "songs/a.mp3"; an empty
                            // folder opens "a.mp3" as is.
                            String folder = (playlist != null) ? playlist.folder : null;
                            String assetPath;
                            boolean useFolderName = ((folder != null) && !"".equals(folder));
                            if (useFolderName)
                            {
                                assetPath = folder + "/" + name;
                            }
                            else
                            {
                                assetPath = name;
                            }
                            // openFd throws IOException when the asset is missing, which the catch
                            // below handles.
                            AssetFileDescriptor afd =
                                    getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ex)
                        {
                            // If the asset cannot be opened, the wait dialog is removed and the
                            // info dialog still opens, using only the item's own text.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        showTrackInfo(item, StreamStats.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any other item is read from its URI by StreamInfoTask.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
                else
                {
                    // No pending item, for example a wait dialog restored after its request was
                    // forgotten, so the dialog is removed in a runnable that runs after this
                    // callback returns.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to row 0 when nothing was saved. The activity's private preferences are
            // used, not the shared audio ones.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved; -1 (no row fully visible) is saved as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // Save Activity preferences we'd like to restore.
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    // The player state name and current index are saved alongside the scroll
                    // position.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Analytics use the activity title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252454_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);
    }

    /**
     * Reachability is decided by the shared checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return Radio252454.parentChecker.isReachable(this,
                "material");
    }

    /**
     * The candidate parent activities come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving on every pause means the scroll position survives both leaving the screen and
        // recreation.
        saveListPosition();
        retaining = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a configuration-change instance is being retained; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info task is cancelled and the service reference dropped, so nothing keeps using a
     * destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the track-info dialog state, the failed URL, the spinner and refresh flags, and the
     * status line for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // The pending item is written only when a fetch is in progress; its presence is what
        // onCreate checks.
        if (pendingItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog view only while it is showing. Otherwise no
        // TrackInfoScrollY key is written and the restore falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // These keys pair one-to-one with the reads in onCreate.
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Shows pause and hides play while playing, and the reverse otherwise.
     */
    private void setPlaybackButtons(boolean playing)
    {
        // The service's playing state counts only for this playlist. Example: true arrives while
        // the service plays another list, and the play button stays visible.
        playing &= isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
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
     * Detect difference between last failed stream and current.
     * Returns true if current URL hasn't already failed.
     * */
    private boolean differsFromLastFailed(String url)
    {
        // Returns false for a null URL, so a null URL never starts a stream query.
        return (url != null) && !url.equals(lastFailedUrl);
    }

    /**
     * Each tick of the timer flips the time view's visibility.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // The timer is stopped only once the time view has been found. Stopping also leaves the
        // time visible, whatever state the last tick left it in.
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up here if needed, then set to 0 with the time text "0:00".
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * cache path the service gives for that name. It is called from CacheSyncTask's background
     * thread.
     */
    private boolean isCached(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the
     * service's current track and playback state when it already
     * holds an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign the playlist field before calling, so the equals check below compares the
        // service's list with the new one.
        if ((audioService != null) && (newPlaylist != null))
        {
            // With no list on the service, the new list is handed over as is.
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                // Playlist.prepare() is called before the comparisons below.
                Playlist.prepare();
                // When the service already holds this exact list, only the state copy and the
                // hand-over below run.
                if (!oldPlaylist.equals(playlist))
                {
                    // A service playing an unrelated list keeps it; the new list is not handed
                    // over at all.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The old list's index is reused when the item at that index is still the
                    // service's current item.
                    int current = oldPlaylist.getCurrentIndex();
                    // Otherwise the service's current item is looked up in the new list, first as
                    // an item and then by URI. Example: old index -1, and the service's item URI
                    // is at position 2 of the new list, so 2 is used.
                    if ((current == -1) ||
                            !AudioItem.areSame(oldPlaylist.getItem(current), audioService.getCurrentItem()))
                    {
                        // Find the service's current item in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1)
                            {
                                current = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            current = -1;
                        }
                    }
                    // An index that cannot be found (-1) leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(current))
                    {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The service's playback state is copied onto the list, so saved state matches
                // reality.
                newPlaylist.playerState = audioService.getState();
            }
            // Player type 3 again, as at every other hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The refresh item's action view is expanded when the menu exists. Otherwise progressPending
     * makes onCreateOptionsMenu start it later.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * The pending flag is cleared even when there is no menu item, so a stop before the menu
     * exists cancels the deferred start.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays, save it to the JSON
     * file, and report back with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252454.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252454_PlaylistManager.class);

        // A list built with the same name, modes and owner as onCreate's is registered as the
        // manager's current list before the EXPAND request starts.
        Playlist.PlaylistExpander expander = new Playlist.
                PlaylistExpander(this);
        expander.name = "Radio252454/radio_playlist_82";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The intent carries only resource ids and the file name; the list itself is passed
        // through setCurrentPlaylist.
        Radio252454_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252454_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252454_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252454_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252454_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
                "Radio252454_playlist.json");
        // The manager saves after expanding, which is why PLAYLIST_EXPANDED does not call
        // savePlaylistToFile.
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshSpinner();
    }

    /**
     * The list goes to the manager through setCurrentPlaylist before the SAVE intent naming the
     * file is sent.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252454.PlaylistManager.action.SAVE", null, this,
                Radio252454_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
                "Radio252454_playlist.json");
        Radio252454_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The file name and maximum age travel in the intent; the answer comes as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long timeSpan)
    {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252454.PlaylistManager.action.LOAD",
                null,
                this,
                Radio252454_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
                "Radio252454_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", timeSpan);
        startService(intent);
    }

   /**
    * The mode is set on the activity's list and on the service's list (possibly the same object),
    * saved as PLAYLIST_MODE, and announced only when text is given.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String text)
   {
       if (playlist != null)
       {
           playlist.shuffleMode = mode;
       }

       Playlist servicePlaylist = null;
       if (audioService != null)
       {
           servicePlaylist = audioService.getPlaylist();
       }
       if (servicePlaylist != null)
       {
           servicePlaylist.shuffleMode = mode;
       }

       // Shuffle and repeat share one preference file across the audio activities.
       SharedPreferences prefs = getAudioPrefs();
       if (prefs != null)
       {
           SharedPreferences.Editor editor = prefs.edit();
           if (editor != null)
           {
               editor.putString("PLAYLIST_MODE", mode.name());
               editor.commit();
           }
       }

       if ((text != null) && (text.length() > 0))
       {
           showToast(text);
       }
   }

    /**
     * Resolution order: the playlist's own mode, then the service's mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.
                            SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * The service is told directly, the activity's list is updated and REPEAT_MODE is saved, and a
     * toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0))
        {
            showToast(text);
        }
    }

    /**
     * The same preference file name is used by setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Lowercases the type and adds a suffix: "Radio" gives "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Before Android M there is no write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * PHONE_TYPE_NONE means no telephony radio; a missing TelephonyManager is treated as having a
     * phone.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Request codes 1–3 are the ringtone types used by requestRingtonePermission. A grant sets the
     * pending track as ringtone, notification sound or alarm sound respectively.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }
        // The pending request is cleared after any result, granted or not.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ensures storage permission before setting the ringtone. The request is remembered so it can
     * be finished after the permission result.
     */
    private void requestRingtonePermission(int ringtoneType, int index)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        // Without WRITE_EXTERNAL_STORAGE the system is asked, using the ringtone type as the
        // request code, and onRequestPermissionsResult completes the job.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // If the user declined before, an explanation dialog comes first. Its OK button
            // requests permission with the stored type; cancel or dismissal clears the pending
            // request.
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.
                                OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        String[] permissions =
                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        ActivityCompat.requestPermissions(Radio252454.this,
                                                permissions, pendingRingtoneType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            String[] permissions =
                    {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this,
                    permissions, ringtoneType);
            return;
        }

        // Already granted: the type is mapped to a RingtoneManager constant and applied straight
        // away.
        switch (ringtoneType)
        {
            case 1:
            {
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        // Cleared here only on the direct path; the permission paths keep the request for their
        // callbacks.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sends the user to the system's write-settings screen for this package after an explanation.
     * onActivityResult picks the request up again with code 50.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.
                        OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the return from the write-settings screen. If access is now allowed, the
        // stored request continues to the storage check; otherwise it is dropped.
        if (requestCode == 50)
        {
            // Returning from the write settings screen.
            if (canWriteSettings())
            {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
                {
                    requestRingtonePermission(pendingRingtoneType,
                            pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class still sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the conditions, then passes the chosen item to SetRingtoneService, which does the
     * work outside the UI.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType)
    {
        // The storage state must be MEDIA_MOUNTED; otherwise a toast names the sound type that
        // could not be set.
        if (isExternalStorageMounted())
        {
            // Set file as device ringtone, notification sound, or alarm sound.
            if (playlist != null)
            {
                AudioItem audioItem = null;
                // An out-of-range index leaves the item null, which leads to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null)
                {
                    // Live streams cannot become a sound.
                    if (audioItem.type.isLiveStream())
                    {
                        String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Radio252454.this, text, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        // A ringtone needs a telephony radio; notification and alarm sounds do
                        // not.
                        String text = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Radio252454.this, text, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Run in a service, in case it takes a long time.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the RingtoneManager type are passed as
                        // extras.
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    String text = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Radio252454.this, text, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String text = getString(R.string.error_no_playlist);
                Toast.makeText(Radio252454.this, text, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Radio252454.this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mounted =
                Environment.MEDIA_MOUNTED.equals(
                        Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Shared end point of every info fetch. It clears the pending state at once and moves the
     * dialog work to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null)
        {
            // Task callbacks may arrive off the main thread, so the dialog switch is posted to
            // uiHandler.
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The wait dialog is removed before the fields are filled and dialog 2 is
                    // shown, so the two dialogs never overlap.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastFailed(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackInfo info)
    {
        // Only StreamStats adds a now-playing line and server figures; other TrackInfo types
        // contribute artist, album and year.
        StreamStats stats = info instanceof StreamStats ? (StreamStats) info : null;
        String statsText;
        // The empty StreamStats placeholder is recognised by identity with StreamStats.empty().
        if ((stats != null) && (stats != StreamStats.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            String nowPlaying = stats.getSongTitle();
            // The current song is added under the station title after a blank line. For example,
            // title "Station" and song "Tune" give "Station", an empty line, then "Tune".
            trackInfoTitle = (nowPlaying.length() > 0) ?
                    item.title + lineSeparator + lineSeparator + nowPlaying :
                    item.title;
            // Status reads online for any non-zero status code, followed by lines for current and
            // unique listeners, peak, maximum and bitrate, each built from its format resource.
            statsText = getString((stats.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            stats.currentListeners,
                            stats.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners,
                            stats.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners,
                            stats.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate,
                            stats.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            statsText = "";
        }

        trackInfoShoutcast = statsText;
        // A null info leaves artist, album and year empty, so their dialog sections are hidden.
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        // The description always comes from the playlist item, not from the fetched info.
        trackInfoDescription = item.description;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument. The cancel
        // listener covers back presses and taps outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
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
                // Only the three RingtoneManager types are named; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    private void showToast(final String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // The Toast is created once with empty text and reused afterwards, so only its text
            // changes between messages.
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
}
