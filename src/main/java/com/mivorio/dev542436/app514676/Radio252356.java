/*
 * Runs a radio playlist screen: a RecyclerView of tracks with transport controls that drive
 * AudioService through intents, while a bound reference to the service supplies its state.
 * Expandable lists come from Radio252356_PlaylistManager through load and expand requests,
 * answered by local broadcasts; other lists are built from resource arrays in onCreate. Loaded or
 * expanded lists are handed to the service, keeping its playing track where possible. onStart
 * binds the service and registers receivers that keep the title, time and buttons current, and
 * onStop undoes both. Row context menus set ringtones behind a permission flow, share tracks,
 * manage cached downloads and open a fetched track info dialog.
 */
package com.mivorio.dev542436.app514676;

import android.support.v4.view.MenuItemCompat;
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

import com.mivorio.dev542436.app514676.AudioService.PlaybackState;
import com.mivorio.dev542436.app514676.CacheItem.CacheState;
import com.mivorio.dev542436.app514676.Playlist.AdvanceMode;
import com.mivorio.dev542436.app514676.Playlist.LoadMode;
import com.mivorio.dev542436.app514676.Playlist.RepeatMode;
import com.mivorio.dev542436.app514676.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio252356 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean showTrackTime = true;
    /**
     * A single checker shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached, passing "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the last swatch colour from onToolbarSwatchReady. It is stored only when the swatch is
     * not 0xFFFFFFFF, and it is painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found. It is saved
     * as "StatusText" and restored in onCreate. The Stopped and now-playing handlers compare it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in playlistConnection and cleared in onDestroy, so most methods check it
     * for null before use. It stays set after onServiceDisconnected, which only clears
     * serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service reference set by cacheConnection. While it is null, the download and
     * delete menu actions start AudioCacheService with intents instead, and isCachedFilePresent
     * reports false.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated when dialog 2 is created. onPrepareDialog
     * fills its rows, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved and restored with the instance state,
     * reapplied after the description is set, and reset to 0 when fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the rows of the track info dialog. fillTrackInfo sets them,
     * onPrepareDialog hides any row whose string is null or empty, and they are saved so the
     * dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The context menu sets it before showing dialog 3,
     * onPrepareDialog for that dialog starts the fetch from it, and success, error or cancel
     * clears it. It is saved as a parcelable; a restored non-null value makes onCreate load the
     * playlist with a zero maximum age.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose info fetch failed with an I/O or parse error. A later
     * request for that same uri skips the network and shows empty stream stats. It is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. When true, the list goes
     * through the playlist manager: it is loaded in onCreate, saved in onStop, and reloaded or
     * re-expanded in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are present. onCreate
     * sets it false, and each auto-play path clears it after use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator. It is null before
     * the menu is built or when refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu exists; onCreateOptionsMenu starts the
     * progress when it finds the flag set. It is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is set for expandable lists and saved
     * with the instance state.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be on screen. Its OK button or cancel clears
     * it, and it is saved so onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by this screen. It can be replaced by the service's own instance when both
     * describe the same list, or by the manager's loaded or expanded list; the adapter has to be
     * given each replacement.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheListener;
    /**
     * View references are looked up lazily with findViewById on first use. onStop nulls seekBar
     * and trackTitleView so they are found again, and a null trackTitleView also makes
     * updateProgressDisplay rewrite the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet read; onCreate fills it from AppInfo. It is passed to AppInfo.getAppName
     * when fallback share text is built.
     */
    int accentColor = -1;
    /**
     * -1 means nothing is pending. Both values survive the round trip to the permission prompt or
     * the settings screen. pendingPosition holds the playlist position of the track.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new message replaces the text of that same toast.
     */
    private Toast toast = null;
    /**
     * These are the start values until applyToolbarColor runs. If the toolbar_theme attribute
     * resolves to no theme and the colour passed is -1, both keep the start value.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBound is true between a connection and onStop. serviceBinding marks a bind already
     * requested, so onStart does not bind twice while the first request is pending. onStop resets
     * both, but only when bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag adds its entry in onCreateItemContextMenu, and onContextItemSelected checks it
     * again before the action runs.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the share item is shown as an action; when false, onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;
    /**
     * Visibility for the next blink tick; the blink runnable applies it and then flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the activity's main thread; it
     * is used to show and remove dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int screenRotation = -1;
    /**
     * Track to auto-play, read from the "AutoPlayTrack" extra only on a fresh launch. Whichever of
     * onServiceConnected or refreshList first has both the service and the playlist handles it,
     * then resets it to -1 so it is handled once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the time, buttons
     * and blinking to match the service's state, reconciles the playlist with the one the service
     * holds, and then runs any pending auto-play.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service; the null checks that follow allow for
            // it returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            showsTimeText();
            updateProgressDisplay();
            // A service paused on this list restarts the blinking time, so the display matches its
            // state after rebinding.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty list describing the same playlist, its instance
                // replaces ours so both share one current index and state, and the adapter
                // switches to it. A non-empty different list is left alone, so the service keeps
                // playing that list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(useAudioCache());
                        useAudioCache();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // pass new data to adapter
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it is given this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(useAudioCache());
                }
                useAudioCache();

                // An explicit track wins over autoPlayPending, and both are cleared so auto-play
                // happens once. Example: launched with AutoPlayTrack 2, the connection plays track
                // 2 and sets autoPlayTrack back to -1.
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
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect the service preloads the shared cache file and
     * then switches to this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252356_cache.dat");
            useAudioCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cache listener is dropped together with the connection.
            cacheListener = null;
            useAudioCache();
        }
    };

    /**
     * Each tick toggles the current-time view (visible, then invisible, then visible again), which
     * gives the blinking shown while paused. startBlinking and stopBlinking drive it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view is found lazily and may still be null when a tick fires.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the position once and reposts itself every 1000 ms while the service reports
     * playing, so the chain stops by itself after a pause or stop. A position of -1 means none is
     * known and shows as 0:00. With a seek bar the bar moves as well; without one only the time
     * text changes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        // posting allows us to do the operation on the UI thread
                        seekBar.postDelayed(this, 1000);
                } else {
                    showsTimeText();
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        setCurrentTimeText(TimeFormatter.format(msec));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        // posting allows us to do the operation on the UI thread
                        currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Receives playback broadcasts from AudioService. Every action is ignored unless the service's
     * playlist is the same as this screen's, so playback of another list does not change this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant;
                // PlaybackState.valueOf throws otherwise, and for a missing extra.
                switch (PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and the now-playing title, stops
                    // blinking, and rewinds the progress to 0:00 before audio starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped rewinds progress and shows play. The title is blanked unless it
                    // currently shows the no_track message, which is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing restarts the progress display, which reschedules the per-second
                    // updater, and stops any blinking left from a pause.
                    case Playing:
                        isCacheSyncEnabled();
                        showsTimeText();
                        updateProgressDisplay();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused swaps to the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are rebound after any state change so they can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                // update seekbar
                if (seekBar != null) {
                    // SEEK_POSITION is in milliseconds and defaults to 0 when absent.
                    int msec = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormatter.format(msec));
                } else {
                    showsTimeText();
                    int msec = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(msec));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track message. Non-empty text that arrives
                // while the service is stopped is blanked unless the title currently shows
                // no_track. Example: stopped with the title "Station A", the new text is replaced
                // by an empty string.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded lists replace the shown list,
     * keep the current repeat and shuffle modes, and are passed to the service. A failed load
     * falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.Radio252356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's list
                // with the list shown before the load. It is also true when the service holds no
                // list at all.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The loaded list gets the current repeat and shuffle modes, overriding whatever
                // the saved file contained.
                RepeatMode repeatMode = getDefaultRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist load = Radio252356_PlaylistManager.getCurrentPlaylist();
                if (load != null) {
                    playlist = load;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track and player state
                    // into the new list before the adapter is given it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is saved back so the overridden modes persist.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheSyncEnabled();
                    showsTimeText();
                    updateProgressDisplay();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                    useAudioCache();
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from resources; the expand
                // request also asks the manager to save the result.
                expandPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getDefaultRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expand = Radio252356_PlaylistManager.getCurrentPlaylist();
                if (expand != null) {
                    playlist = expand;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    useAudioCache();
                }

                // The refresh progress ends whether or not an expanded list was available.
                stopRefreshProgress();
            } else if ("com.mivorio.dev542436.app514676.Radio252356.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.Radio252356.PlaylistManager.broadcast.ERROR".equals(action)) {
                // process error
                String value = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // STATUS must name a PlaylistStatus constant or valueOf throws. Only
                    // ERROR_EXPANDING changes anything here, by ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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

            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            useAudioCache();
        }
    }

    /**
     * Fixed answers for this screen: no cache sync, time and now-playing text shown, audio cache
     * off. The repeat mode is the current list's, off without one.
     */
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    private static boolean showsTimeText() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean useAudioCache() {
        return false;
    }

    private RepeatMode getDefaultRepeatMode() {
        return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * The timer is stopped only when the time view exists. The view is then forced visible, so
     * stopping on an invisible tick does not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up if needed and set to 0, and the time text is reset to 0:00. A
     * missing seek bar only skips the bar.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. When the service
     * already has a list that is not equal to the field playlist, a different playlist makes this
     * return without handing anything over. For the same playlist, the service list's current
     * index is reused if it points at the service's current item; otherwise the current item is
     * looked up in the new list, first by item and then by uri. The player state is copied either
     * way. Callers assign the field before calling.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Example: the service list's current index is -1 but its current item is B,
                    // which sits at index 3 of the new list, so the new list's current index
                    // becomes 3. An index that still matches the current item is reused unchanged
                    // in the new list.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected decodes. Track info (group 6) needs a non-null item, and ringtone
     * (group 1) also needs telephony. Groups 2, 3 and 4 depend only on their flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(position))
            return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed) {
            if (hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252356_activity_title);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Request code 50 is the system write-settings screen started by checkWriteSettingsPermission.
     * The result code is ignored and the permission is checked again directly. If it was granted
     * and an action is still pending, the flow continues to the storage check; if it was not
     * granted, the pending action is dropped. Other codes only reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Match the request 'requestCode' argument with the requested action 'requestCode'
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            } else {
                if (pendingRequestCode != -1 && pendingPosition != -1)
                    checkStoragePermission(pendingRequestCode, pendingPosition);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the pending action first so the asynchronous dialog and permission callbacks can
     * still reach it. Request codes 1, 2 and 3 mean ringtone, notification sound and alarm sound,
     * both here and in onRequestPermissionsResult.
     */
    private void checkStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // See if we already have permission
        int storagePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // See if we need permission
        if (storagePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We need to ask for permission.
            // See if we should give a reason for needing permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user for why we need permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request carries pendingRequestCode, so
                                    // onRequestPermissionsResult can map the answer back to
                                    // ringtone, notification or alarm.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Radio252356.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Declining, or any other button, drops the pending action.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held, so the action runs at once and the pending values are
            // cleared. A code other than 1, 2 or 3 does nothing.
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
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks first in every case. OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult resumes from there; Cancel or dismissing drops the
     * pending action.
     */
    private void checkWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User has said OK.
                                Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                goToSettings.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                                startActivityForResult(goToSettings, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * A swatch equal to 0xFFFFFFFF is not stored and leaves the controls background as it is. The
     * dark swatch goes to applyToolbarColor in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int darkSwatchColor) {
        if (swatchColor != 0xFFFFFFFF) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(darkSwatchColor);
    }

    /**
     * Inflates the options menu, shows or removes share according to showShareAction, and keeps
     * refresh only when needRefresh is set. A progress request that arrived before the menu
     * existed is started here, once refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items leave consumed false, so after setting the mode the item still goes to
     * super.onOptionsItemSelected. Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean consumed = false;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // The scroll position is saved before re-expanding so refreshList can restore it when
            // the expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            // Share text prefers the service's now-playing text and then adds the current item's
            // uri for remote items. Example: "Song X" playing from a remote item gives the
            // listening_to string filled with Song X, then a space and the uri. Without a current
            // track in the service, the playlist's current item is formatted instead, and empty
            // text falls back to the app name.
            case R.id.share: {
                String textToShare = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
                        if (!nowPlaying.equals(getString(R.string.no_track)))
                            textToShare = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (textToShare.length() > 0) {
                                textToShare += " ";
                            }
                            textToShare += audioItem.uri;
                        }
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        textToShare = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (textToShare.length() == 0)
                    textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode mode2 = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode2, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode mode2 = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode2, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode mode2 = RepeatMode.OFF;
                    setRepeatMode(mode2, null);
                    consumed = true;
                }
                break;
            // Stop sends the service's stop action through startService.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio252356.this, audioService.getClass());
                    startService(serviceIntent);
                }
                consumed = true;
                break;
            default:
                break;
        }

        if (consumed)
            return true;
        else
            return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Sets the toolbar text colour and derives the accent from it. -1 means take the text colour
     * of the toolbar_theme attribute's theme; any other value is used as it is. The accent starts
     * equal to the text colour and is replaced by the theme's accent when the theme exists. The
     * play, pause and stop icons are tinted, and the title and time text recoloured, with the text
     * colour.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            toolbarThemeColor = color;
        }

        toolbarAccentColor = toolbarThemeColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarThemeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(toolbarThemeColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(toolbarThemeColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE reports no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return typeName;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream and, for ringtones only, that the device has telephony.
     * Each failure shows a toast and stops. On success, SetRingtoneService is started with the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        if (playlist != null) {
            if (playlist.isValidIndex(position))
                audioItem = playlist.getItem(position);
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(Radio252356.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(Radio252356.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(Radio252356.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio252356.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item id is the row position and the group id is the action. Groups 1 to 3 go through the
     * permission flow, 4 shares, 6 opens track info, 11 to 13 download-and-play, download or
     * cancel, 14 and 15 play, 16 to 18 pause, stop or stop-and-clear, and 19 deletes. Unknown
     * groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        boolean consumed = true;

        switch (item.getGroupId()) {
            case 1:
                // ringtone
                if (ringtoneAllowed) {
                    // With settings already writable, the storage permission is checked next;
                    // otherwise the write-settings flow runs first and resumes from
                    // onActivityResult.
                    if (canWriteSettings())
                        checkStoragePermission(1, index);
                    else
                        checkWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                // notification
                if (notificationSoundAllowed) {
                    if (canWriteSettings())
                        checkStoragePermission(2, index);
                    else
                        checkWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                // alarm
                if (alarmSoundAllowed) {
                    if (canWriteSettings())
                        checkStoragePermission(3, index);
                    else
                        checkWriteSettingsPermission(3, index);
                }
                break;
            case 4:
                // share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String textToShare = buildNowPlayingText(audioItem);
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog for that
                        // id reads it to start the fetch.
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Builds a PLAY intent for AudioService naming the track, player
                                // type 3, playlist id, manager prefix and title, plus a pending
                                // intent that can reload the playlist file. Both pending intents
                                // get fresh request codes from RequestCodes.next, so they stay
                                // distinct from earlier ones. The PLAY pending intent goes to the
                                // cache download with auto-play on, through the bound cache
                                // service or else a DOWNLOAD intent.
                                int pendingCode = RequestCodes.next();
                                Playlist songList = playlist;
                                String title = audioItem.title;
                                Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                                if (songList != null)
                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", songList.id);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252356_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty())
                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                                Intent loadIntent = Radio252356_PlaylistManager.createLoadIntent(this, "Radio252356_playlist.json");
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingCode, intent, 0);
                                if (autoPlayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(Radio252356.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            // Downloads without auto-play; live streams and non-downloadable items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                Intent cacheIntent;
                                if (audioCacheService == null) {
                                    cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                } else {
                                    audioCacheService.download(audioItem.uri);
                                }
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the list the service
            // holds; any other row is ignored.
            case 16:
                // pause
                if (audioService != null) {
                    boolean shouldPause = false;
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            shouldPause = true;
                        }
                    }
                    if (shouldPause) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Radio252356.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17:
                // stop
                if (audioService != null) {
                    boolean shouldStop = false;
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            shouldStop = true;
                        }
                    }
                    if (shouldStop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio252356.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            // Stops the row if it is the service's current track on this list, then sets its cache
            // size to 0. A non-current row only has its size reset, which needs the bound cache
            // service. Rows are rebound when either of these happened.
            case 18:
                // stop & clear cached item
                if (audioService != null) {
                    int changes = 0;
                    if (playlist != null) {
                        boolean shouldStop = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                shouldStop = true;
                            }
                        }
                        if (shouldStop) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(index), 0);
                            }
                            changes = 1;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(index), 0);
                            changes = 1;
                        }
                    }
                    if (changes != 0) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached copy, through the bound cache service when present or a
            // DELETE intent otherwise.
            case 19:
                // delete
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(currentItem.uri);
                        } else {
                            Intent cacheIntent;
                            cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", currentItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                consumed = false;
                break;
        }
        if (consumed)
            return true;
        else
            return super.onContextItemSelected(item);
    }

    /**
     * Updates the shown list, the service's list and the stored "PLAYLIST_MODE" preference, then
     * shows the message if one is given. commit writes synchronously, so the mode is stored when
     * this returns.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences settings = getAudioPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                // store playlist mode
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Same pattern for repeat: the service, the shown list and the "REPEAT_MODE" preference, then
     * the optional message.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences settings = getAudioPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                // store repeat mode
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * False for null, and for the uri already recorded as failing.
     */
    private boolean isDifferentFromLastBad(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; dismissing
     * with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Gets the audio activity preference store.
     *
     * @return The shared preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Formats an item for sharing. Artist, album and year join the title in brackets, skipping
     * empty parts; remote items add a space and the uri; an item without a title uses its uri
     * alone. Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)".
     * The result is wrapped in the listening_to string in every case, even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The pause button shows only when the caller says playing and the service holds this list;
     * otherwise play shows. Buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show;
        if (isPlaying && isPlayingThisPlaylist())
            show = true;
        else
            show = false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * statusText is updated first, so the text is kept even when the view is not found.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * True when the service holds the same playlist, whatever its playback state. Most handlers
     * use it to ignore another list's playback.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Sets the current index, reads the row's item through the adapter, then hands the list to the
     * service and starts PLAY with the index; recyclerView must already exist. Without an adapter
     * item or a service, nothing is sent. Clearing trackTitleView makes the next
     * updateProgressDisplay rewrite the title. If the service is not bound, the same intent is
     * used to bind; otherwise the display refreshes now.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem audioItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(index);

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio252356.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateProgressDisplay();
                }
            }
        }
    }

    /**
     * With the menu item known, the action view expands now; otherwise the request is remembered
     * for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator when present and clears the remembered request in either case.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info dialog state, the last failing stream uri, the menu flags and the title
     * text. The dialog's scroll offset is read only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The playlist is placed in the manager's shared slot first, and the SAVE request for the
     * playlist file is started after that.
     */
    private void savePlaylist() {
        // start save service in case playlist changed
        Intent saveIntent = new Intent("com.mivorio.dev542436.app514676.Radio252356.PlaylistManager.action.SAVE", null, Radio252356.this, Radio252356_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252356_playlist.json");
        Radio252356_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to load the saved playlist file. maxAge is in milliseconds, and callers
     * pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev542436.app514676.Radio252356.PlaylistManager.action.LOAD", null, Radio252356.this, Radio252356_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252356_playlist.json");
        loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Puts a list built from the expander into the manager's shared slot, carrying the name,
     * automatic load mode, current shuffle mode, repeat off and the owner class. It then asks the
     * manager to fill it from the four resource arrays and save it. The refresh progress runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev542436.app514676.Radio252356.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252356_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252356/radio_playlist_17";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio252356_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252356_track_files);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252356_track_titles);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252356_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252356_track_types);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252356_playlist.json");
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshProgress();
    }

    private void restoreScrollPosition() {
        // getPreferences is private to this activity; the saved index defaults to 0, the top of
        // the list.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            final int topIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible (-1). With a
            // playlist, its player state name and current index are saved too.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
                pos = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * The shuffle mode comes from the shown list, then the service, then SEQUENTIAL when neither
     * exists.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * With stream stats, the stream title follows the item title after a blank line. The status
     * lists, one per line: online or offline, current listeners against the limit, peak, maximum
     * and bitrate. Null stats, or the StreamStats.empty() instance (compared by reference), give
     * just the title and no status. Artist, album and year come from a file's tags, so those rows
     * stay hidden for a stream.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        StreamStats streamStats = info instanceof StreamStats ? (StreamStats) info : null;
        String status;
        if ((streamStats != null) && (streamStats != StreamStats.empty())) {
            String endLine = System.getProperty("line.separator");
            if (streamStats.getSongTitle().length() > 0)
                trackInfoTitle = item.title + endLine + endLine + streamStats.getSongTitle();
            else
                trackInfoTitle = item.title;

            status = getString(streamStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + endLine
                    + getString(R.string.metadata_current_listeners, streamStats.currentListeners, streamStats.uniqueListeners)
                    + endLine
                    + getString(R.string.metadata_peak_listeners, streamStats.peakListeners)
                    + endLine
                    + getString(R.string.metadata_max_listeners, streamStats.maxListeners)
                    + endLine
                    + getString(R.string.metadata_bitrate, streamStats.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        // A null info leaves artist, album and year as empty strings, so onPrepareDialog hides
        // those rows.
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * The fetch is over, so its task and item are cleared at once. The dialog work is posted to
     * the handler so it runs on the main thread whichever thread calls this. The progress dialog
     * is removed and dropped so the next fetch creates a fresh one, then the rows are filled, the
     * scroll is reset and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
    }

    /**
     * Runs only when the service holds this list, and rewrites the title only when trackTitleView
     * is null. Pending updater runs are removed before one is posted, so repeated calls do not
     * stack extra runs on the time view. With no current track the time shows 0:00.
     */
    private void updateProgressDisplay() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                if (pos != -1)
                    setCurrentTimeText(TimeFormatter.format(pos));
                else
                    setCurrentTimeText("0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // posting allows us to do the operation on the UI thread
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Only expandable lists are refreshed on return: an expanded manager state re-expands, and a
     * saved one reloads with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252356_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds AudioService with its START action unless it is bound or already binding, then
     * registers the three local receivers. Each receiver is created only while its field is null,
     * and onStop unregisters and nulls them, so each is registered once per start.
     * localBroadcastManager must already be set by onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, Radio252356.this, AudioService.class);
                intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252356.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252356.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252356.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateProgressDisplay();
    }

    /**
     * Saves an expandable list unless the manager is busy saving or expanding, then cancels the
     * cache task, stops blinking, unbinds, unregisters the receivers and removes pending updater
     * runs. View references are dropped so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Radio252356_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        stopBlinking();

        if (serviceBound) {
            unbindService(playlistConnection);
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any info fetch and drops the item and the service reference before super.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause, so restoreScrollPosition can reapply it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the indeterminate progress shown while fetching.
     * Both are managed dialogs: created once, then prepared again on each showDialog until
     * removeDialog drops them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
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
            }
            case 3: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress cancels a running fetch and removes the dialog, so the
                // next fetch recreates it.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills dialog 2 only while showingTrackInfo is set. Each of artist, album, year, status and
     * description shows its heading, line and text only when its string is non-empty, and the
     * title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0)
                            title = getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView value = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    value = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    value = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    value = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoDescription);
                            value.setVisibility(View.VISIBLE);
                            // The saved scroll offset is reapplied in a runnable posted to the
                            // scroll view, after the description text has been set.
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
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }
                }
                break;
            // Preparing the progress dialog starts the fetch. Live streams go to StreamInfoTask2
            // unless their uri last failed, in which case empty stats are shown straight away.
            // Assets are read from the app's assets, and anything else goes to StreamInfoTask. A
            // null item just removes the progress dialog.
            case 3:
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            gettingTrackInfo = item;
                            StreamInfoTask2.DownloadListener2 loader = new StreamInfoTask2.DownloadListener2() {
                                @Override
                                public void onStreamStats(StreamStats streamStats) {
                                    showTrackInfo(item, streamStats);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Only I/O and parse errors record the uri, so other failures
                                    // are tried again on the next request.
                                    if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                        lastBadHtml = uri;
                                    }
                                    infoTask = null;
                                    gettingTrackInfo = null;
                                    removeDialog(3);
                                    Toast.makeText(Radio252356.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            };
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(loader);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamStats.empty());
                        }
                        break;
                    }
                    gettingTrackInfo = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            // Example: folder "radio" and file "a.mp3" open "radio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // asset tracks live in the playlist's folder when it has one
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // An asset that cannot be opened still shows the dialog, with the
                            // item's own text and empty stats.
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamStats.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    StreamInfoTask mediaTask = new StreamInfoTask(listener);
                    infoTask = mediaTask;
                    mediaTask.execute(new String[]{item.uri});
                } else {
                    // There is no item to fetch, so the progress dialog is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Play restarts the service on this list at its current index, or 0 without a playlist; pause
     * and stop send the matching service actions. Previous and next go to the service when it
     * holds this list, and otherwise only move the shown list's index. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio252356.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Radio252356.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio252356.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Radio252356.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, Radio252356.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Codes 1 to 3 come from checkStoragePermission, and a grant runs the action for
     * pendingPosition. The pending values are cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list, restores saved state, then gets a playlist. If the
     * manager is idle, an expandable list is loaded from the saved file, with a zero maximum age
     * when the track info dialog was involved; any other list is built from resources at once. If
     * the manager is busy, only the flags are set and progress is shown for an expansion, and the
     * broadcast then delivers the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252356_activity_title);

        // The music controls stub is inflated with the radio layout, and the inflated view keeps
        // its own id. If inflating yields nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Get the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use a linear layout manager
        recyclerView.setHasFixedSize(true);
        // recyclerView is used without a null check here and in playTrack and refreshList, so the
        // layout must contain it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Set when a fetch was in progress at save time; it makes the playlist load use a zero
        // maximum age.
        boolean wereShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
                wereShowingTrackInfo = true;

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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Auto-play is read only on a fresh launch, so a recreation does not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Radio252356_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio252356_track_types, R.array.Radio252356_track_files);
            if (playlistIsExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || wereShowingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252356/radio_playlist_17";
                expander = expander.fromResources(this, R.array.Radio252356_track_files, R.array.Radio252356_track_titles, R.array.Radio252356_track_descriptions, R.array.Radio252356_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio252356_track_types, R.array.Radio252356_track_files);
                needRefresh = playlistIsExpandable;
            }
            // An expansion already under way shows the refresh progress; its result arrives as
            // PLAYLIST_EXPANDED.
            if (Radio252356_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 takes the toolbar text colour from the theme.
        applyToolbarColor(-1);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position. With both a list and a service, a pending auto-play runs only when the
     * service is stopped, or paused on another list, and it is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            // create new adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252356));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // pass new data to adapter
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    /**
     * Reconciles cache entries with the files on disk and with playback. An entry flagged cached
     * whose file is gone, or while caching is off, loses its flag; a DOWNLOADED entry is flagged
     * when its file exists and reset to NONE otherwise. It returns whether anything changed so
     * onPostExecute can rebind rows. It reads the activity's fields from the background thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio252356 activity;

        @Override
        protected final Boolean doInBackground(Object... args) {
            boolean changes = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used as the playing item when the service holds another
                    // list, so no row matches as current.
                    AudioItem playingItem = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null)
                            continue;

                        String audioItemUri = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(playingItem);

                        if (activity.audioCacheService.hasEntry(audioItemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUri);
                            if (cacheItem.cached) {
                                if (!(useCache && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setFlag(audioItemUri, false);
                                    changes = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                // check file still exists & useCache
                                if (useCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(audioItemUri, true);
                                } else {
                                    activity.audioCacheService.setState(audioItemUri, CacheState.NONE);
                                }
                                changes = true;
                            }

                            CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued items that are downloadable and not
                            // live streams start downloading. A row still marked PLAYING or
                            // STREAMING that is no longer the current track of this list is set to
                            // STOPPED.
                            if (autoCache && cacheState == CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    activity.audioCacheService.download(audioItem.uri);
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isPlayingThisList || !isCurrentTrack)) {
                                activity.audioCacheService.setState(audioItemUri, CacheState.STOPPED);
                                changes = true;
                            }
                        }

                        // The current track gets STREAMING or PLAYING while playing, PAUSED while
                        // paused, and no change while stopped.
                        if (isPlayingThisList && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(audioItemUri, CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(audioItemUri, CacheState.PLAYING);
                                }
                                changes = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(audioItemUri, CacheState.PAUSED);
                                changes = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and every reconciled entry
                    // counts as a change.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null)
                            continue;
                        String audioItemUri = audioItem.uri;
                        if (activity.audioCacheService.hasEntry(audioItemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUri);
                            if (cacheItem.cached) {
                                if (useCache && activity.isCachedFilePresent(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setFlag(audioItemUri, false);
                            } else {
                                if (cacheItem.state != CacheState.DOWNLOADED)
                                    continue;
                                // check file still exists & useCache
                                if (useCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(audioItemUri, true);
                                } else {
                                    activity.audioCacheService.setState(audioItemUri, CacheState.NONE);
                                }
                            }
                            changes = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changes;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changes) {
            // Rows are rebound only when the task finished without being cancelled and changed
            // something.
            if (!isCancelled() && changes && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
