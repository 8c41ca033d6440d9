package com.mivorio.dev542436.app514676;

import android.Manifest;
import android.app.Activity;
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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener, so the adapter built in setupPlaylistList sends row taps to onItemClick
 * and long presses to onCreateItemContextMenu.
 */
public class Radio252421 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One helper is shared by every instance of this screen; isParentReachable asks it, with the
     * "material" key, whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * The last text given to setTrackTitle, kept even when no title view exists; it is saved in
     * onSaveInstanceState and compared with the no_track string to decide whether a stop or a
     * stopped player should blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy, so every use
     * checks it for null first.
     */
    private AudioService player;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceStarting keeps onStart from issuing a second bindService while a bind is already
     * pending; onStop clears both flags after unbinding, so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Set only through cacheConnection; while it is null the download and delete actions fall back
     * to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled with interruption and cleared in onStop, so a scan never runs past the visible
     * lifetime of the screen.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * The activity-side playlist; onServiceConnected swaps it for the service's own object when
     * both describe the same list, so both sides then share one current index.
     */
    private Playlist playlist;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * True when the resource track arrays need expansion by the playlist manager; it then also
     * decides whether onRestart reloads or re-expands and whether onStop saves the list to file.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes the item
     * and drops refreshMenuItem.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it through showRefreshButton, and it is saved under the StartProgressWhenActionReady
     * key.
     */
    private boolean refreshInProgress;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Request codes for setting a track as ringtone, notification sound or alarm sound
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * The three sound codes serve both as runtime permission request codes and as the values kept
     * in pendingRequestCode; REQUEST_MANAGE_WRITE_SETTINGS only ever comes back through
     * onActivityResult.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * pendingRequestCode and pendingTrackIndex carry the chosen action and row across the
     * permission dialogs; -1 in either means nothing is pending, and each refusal, cancel or
     * completed grant resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cached view lookups; setting one to null makes setTrackTitle or setCurrentTime find the view
     * again, which onStop and playTrack rely on after views may have changed.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * One toast is reused by showToast, so a new message replaces the text on screen instead of
     * queueing behind the last one.
     */
    private Toast toast = null;
    /**
     * textColor and tintColor keep these starting values until applyThemeColor assigns them during
     * onCreate and whenever a toolbar swatch arrives.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; the ringtone, notification and alarm flags start false
     * and the share flags start true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Read before it is flipped on each blink tick, so the time view alternates between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed on the main thread, so the runnables posted to it by
     * showTrackInfo and onPrepareDialog run on the UI thread after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Started while playback of this playlist is paused and stopped on prepare, play, stop and in
     * onStop; each tick toggles currentTimeView so the paused time flashes, and the stop paths set
     * the view visible again so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;

    /**
     * -1 means the accent color has not been fetched yet; onCreate fills it from AppInfo, and the
     * share paths pass it to getAppName.
     */
    int accentColor = -1;
    /**
     * These fields back the track info dialog: showTrackInfo fills them, onPrepareDialog copies
     * them into the dialog, and onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; onPrepareDialog for the progress dialog reads it to
     * start the lookup, and it is saved as a parcelable so a recreated activity that reopens that
     * dialog looks it up again.
     */
    AudioItem trackItem;
    /**
     * The running lookup task; cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, -1 when absent, and is
     * used by whichever of onServiceConnected or setupPlaylistList first sees both a playlist and
     * a player.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * URL compared in isNewUrl. A match skips the live stream lookup.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up; the dialog's OK and cancel handlers clear it, and onCreate
     * uses a restored true value to ask the manager for a load with a zero maximum age.
     */
    boolean showingTrackInfo;

    private boolean retainingInstance;        // Set to true if onRetainCustomNonConfigurationInstance was called
    private int lastRotation = -1;

    /**
     * Builds "radio_event": "Radio" lower-cased to "radio" plus the "_event" suffix.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Polls the player once a second and moves the seek bar and elapsed time to its position; it
     * reposts itself only while the player is playing, so a pause or stop ends the loop without
     * any explicit cancel.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(player != null) {
                if(seekBar != null) {
                    int currentPosition = player.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        // A position of -1 is handed straight to the seek bar, which clamps it to
                        // its minimum, while the time text shows 0:00.
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // Scan again
                    if (player.isPlaying()) {
                        // Reposting on the seek bar ties the next tick to that view's message
                        // queue; the branch below reposts on currentTimeView when there is no seek
                        // bar.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int currentPosition = player.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTime("0:00");
                    }

                    // Scan again
                    if (player.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };


    /**
     * Each broadcast is ignored unless the service is playing this activity's playlist, so
     * playback started from another screen leaves these controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingThisPlaylist()) {
                return;
            }
            // PlaybackState.valueOf throws if the STATE extra is missing or is not the name of a
            // state, so the service must always send a valid name with this action.
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing resets the bar and time to zero and already shows the pause
                    // button, stopping any pause blink, before audio actually starts.
                    case Preparing:
                        if(player != null) {
                            setTrackTitle(player.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // syncPlayerUi restarts the one-second progress loop and refreshes the title
                    // and time from the player.
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The blink marks the paused state; the progress loop ends on its own because
                    // isPlaying is now false.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // The seek bar reference is cleared in onStop, so it is looked up again before
                    // being reset to zero.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track text, so that
                        // placeholder survives a stop.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                // Rows show each item's play state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (player != null && player.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR; TRACK_CHANGED, though registered in onStart, has no
                // effect here, and an ERROR with no message leaves the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Binding with this connection gives the activity direct access to the AudioService object;
     * onStart and playTrack bind through it and onStop unbinds it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // After storing the service, it reconciles playlists: an empty service receives the
        // activity's playlist, an equivalent one replaces the activity's so both share one object,
        // and an unrelated one keeps playing untouched. Pending auto-play runs only afterwards, so
        // playTrack hands over the reconciled list.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // player can still be null after this cast, so each step below checks it before use.
            player = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            syncPlayerUi();
            // When a paused session of this playlist is found on connect, the blink starts so the
            // paused state shows straight away.
            if(player != null && isPlayingThisPlaylist() && player.getState() == AudioService.PlaybackState.Paused) {
                if(blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciling needs both objects; without a playlist yet, the PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED handling hands it over later.
            if(playlist != null && player != null) {
                Playlist servicePlaylist = player.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Player has no playlist or empty
                    player.setPlaylist(playlist);
                    player.playerType = 3;
                    player.setAutoPlay(false);
                } else if(playlist.isSamePlaylist(servicePlaylist)) {
                    // Replace our playlist with the one held by the service
                    playlist = servicePlaylist;
                    player.playerType = 3;
                    player.setAutoPlay(false);
                    // The adapter is pointed at the same object so rows reflect the service's
                    // current index.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launch intent wins over autoPlayPending, which starts
                // at track 0; both are cleared so a later reconnect does not replay. Unlike
                // setupPlaylistList, this path plays without checking whether the player is busy.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only marks the service as unbound; player keeps its last value until onDestroy sets it
        // to null.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; it keeps cacheService and cacheBound in step with the
     * binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Loads audio_cache.dat first and then switches the service to this screen's own
        // Radio252421_cache.dat file.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.preload("audio_cache.dat");
            cacheService.switchTo("Radio252421_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheLoader is cleared along with the binding.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheLoader;

    /**
     * Fills the info dialog's fields from the item and the fetched info, then swaps the progress
     * dialog for the info dialog. The work is posted to handler, so it runs after the calling
     * callback or onPrepareDialog has returned.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        final StreamStats stats = info instanceof StreamStats ? (StreamStats) info : null;
        // The task is finished once its result arrives here, so clearing these now keeps
        // onSaveInstanceState from saving trackItem and restarting the lookup.
        trackInfoTask = null;
        trackItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String streamDescription;
                    // Stats compared by reference to StreamStats.empty(), the value passed when a
                    // lookup is skipped or failed, take the plain branch with no stream text.
                    if(stats != null && stats != StreamStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if(stats.getSongTitle().length() > 0) {
                            // With an item titled "Morning" and a current song "Blue", the dialog
                            // title becomes "Morning", two line separators, then "Blue"; an empty
                            // song leaves just "Morning".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status other than 0 reads as online; each listener and bitrate figure
                        // goes on its own line through the formatted resource strings.
                        streamDescription = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        streamDescription = "";
                    }
                    trackInfoShoutcast = streamDescription;
                    // info is null when an asset or stream lookup yields nothing, so artist, album
                    // and year fall back to empty strings and their rows are hidden.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = item.description;
                    // A new lookup always opens scrolled to the top; only a restored dialog reuses
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies the fields set above into the
                    // view.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Reconciles each playlist item's cache entry with what is on disk and with the player's
     * state, off the UI thread, and returns whether any entry changed so onPostExecute can redraw
     * the list.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * The task reads every field through this reference, so it must be set before execute;
         * doInBackground dereferences it without a null check.
         */
        Radio252421 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean hasChanges = false;
            // Without both a playlist and a bound cache service the scan does nothing and reports
            // no change.
            if(activity.playlist != null && activity.cacheService != null) {
                boolean keep = CacheSettings.isCacheEnabled();
                boolean queuing = CacheSettings.isAutoDownloadEnabled();

                // See if we should mark the currently playing file as playing
                if (activity.player != null) {
                    // When another playlist is playing, currentItem is the empty item, so no row
                    // matches as current and none is marked playing.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.player.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ?
                            activity.player.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so onStop's cancel(true) ends the
                    // scan after the current item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem file = activity.playlist.getItem(i);
                        if(file != null) {
                            String uri = file.uri;
                            boolean isCurrent = file.isSameAs(currentItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry stays pinned only when keeping is enabled and its
                                // named file exists on disk; with keeping turned off, for example,
                                // every pinned entry in this playlist loses its flag on the next
                                // scan.
                                if (cacheItem.cached) {
                                    // If there is an item we want cached, then is it?
                                    boolean isCached = keep && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!isCached) {
                                        // Item has become uncached for some reason.
                                        activity.cacheService.setFlag(uri, false);
                                        hasChanges = true;
                                    }

                                } else {
                                    // Is item cached but no longer set to keep?
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Something is in the cache but not pinned; it is kept only if
                                        // keeping of cached files is on.
                                        boolean isCached = keep && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (isCached) {
                                            // If keeping of cached files is on, then we tell the cacheService to keep this file.
                                            activity.cacheService.setFlag(uri, true);
                                        } else {
                                            // If unpinned but not cached then this item is effectively disabled
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        // Pinning or resetting to NONE both count as a change, so
                                        // the list redraws.
                                        hasChanges = true;
                                    }
                                }
                                // Fix up state if option has been toggled
                                CacheItem.CacheState readyState = cacheItem.state;
                                // With auto-download on, queued items that can be downloaded and
                                // are not live streams start downloading here; starting a download
                                // does not set hasChanges.
                                if (queuing && readyState == CacheItem.CacheState.QUEUED) {
                                    if (file.isDownloadable() && !file.type.isLiveStream()) {
                                        activity.cacheService.download(file.uri);
                                    }
                                } else if (readyState == CacheItem.CacheState.PLAYING ||
                                        readyState == CacheItem.CacheState.STREAMING) {
                                    // A row left marked PLAYING or STREAMING from an earlier
                                    // session goes back to STOPPED unless it is the item the
                                    // player holds for this playlist.
                                    if (!playingThisPlaylist || !isCurrent) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // The current item of the playing list takes the player's live state,
                            // STREAMING or PLAYING while playing and PAUSED while paused; a
                            // stopped player skips it through continue, leaving hasChanges as it
                            // was.
                            if (playingThisPlaylist && isCurrent) {
                                // Mark the current item with the player's state
                                if (activity.player.isPlaying()) {
                                    if (activity.player.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.player.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // continue skips the hasChanges assignment below, so a stopped
                                    // current item alone never causes a redraw.
                                    continue;
                                }
                                hasChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the disk checks run; no entry is marked as
                    // playing or reset from a playing state.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // If there is an item we want cached, then is it?
                                    boolean isCached = keep && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!isCached) {
                                        // Item has become uncached for some reason.
                                        activity.cacheService.setFlag(uri, false);
                                        hasChanges = true;
                                    }

                                } else {
                                    // Is item cached but no longer set to keep?
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Something is in the cache but not pinned; it is kept only if
                                        // keeping of cached files is on.
                                        boolean isCached = keep && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (isCached) {
                                            // If keeping of cached files is on, then we tell the cacheService to keep this file.
                                            activity.cacheService.setFlag(uri, true);
                                        } else {
                                            // If unpinned but not cached then this item is effectively disabled
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        hasChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return hasChanges;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The list redraws only when the scan finished uncancelled, changed at least one entry and
         * the list still exists.
         */
        @Override
        protected void onPostExecute(Boolean hasChanges) {
            if(!isCancelled()) {
                if(hasChanges && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Registered in onStart for the RINGTONE_SET and ERROR actions sent by SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!"com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list replaces the activity's
     * playlist and may be handed to the player, PLAYLIST_NOT_LOADED starts an expansion, and an
     * ERROR with status ERROR_EXPANDING hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced: the player receives
                // the new list only when it holds none or an equivalent one, so playback of
                // another screen's list is left alone.
                boolean handToService = player != null && (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getShuffleMode ran above while the old playlist was still set, so the new list
                // inherits the old list's shuffle mode.
                Playlist newPlaylist = Radio252421_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    // A loaded playlist keeps the current list's repeat mode (off without one). The
                    // shuffle mode is taken from getShuffleMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the new list's current index to the track the
                    // player is on, so the highlight survives a reload.
                    syncServicePlaylist(playlist);
                    setupPlaylistList();
                    // Only the loaded branch writes the list back to file; startPlaylistExpand
                    // already asks the manager to save after expanding.
                    savePlaylistToFile();
                    // The player may already hold this list after syncServicePlaylist; handing it
                    // over again also covers a player that had no playlist at all.
                    if(handToService) {
                        // Replace service playlist with ourselves
                        player.setPlaylist(playlist);
                        player.playerType = 3;
                    }
                    syncPlayerUi();
                    if(player != null && isPlayingThisPlaylist() && player.getState() == AudioService.PlaybackState.Paused) {
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if("com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We need to start playlist process
                startPlaylistExpand();
            } else if("com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover rule as for a loaded list, again worked out before the playlist is
                // replaced.
                boolean handToService = player != null && (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio252421_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistList();
                    if(handToService) {
                        // Replace service playlist with ourselves
                        player.setPlaylist(playlist);
                        player.playerType = 3;
                    }
                }
                // Hidden whether or not a playlist came back, so a finished expansion always ends
                // the spinner.
                hideRefreshButton();
            } else if(!"com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR is acted on; PLAYLIST_SAVED falls through with no effect.
                String statusString = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws if the status extra is not the name of a PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Expansion failed
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Resolves the shuffle mode from the activity's playlist, then from the player, and falls back
     * to SEQUENTIAL. A playlist whose shuffleMode is null yields null rather than SEQUENTIAL,
     * which the shuffle toggle in onClick treats as on.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(player != null) {
                shuffleMode = player.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Shared between screens by its fixed name. It holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls back to the row saved by savePlaylistState under listIndex, or to row 0 when nothing
     * was saved; getPreferences keys the file to this activity class alone.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(Activity.MODE_PRIVATE);
        if(sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's player state and current index into
     * this activity's own preferences; it runs in onPause and before a refresh so the position
     * survives a rebuilt list.
     */
    private void savePlaylistState() {
        if(layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Activity.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playerState;
                        edit.putString("playerState", playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be paused further.
                    edit.commit();
                }
            }
        }
    }

    /**
     * A swatch of -1 means none was found, so the control bar keeps its background; the text color
     * is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if(swatch != -1) {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(color);
    }

    /**
     * With color -1 the text color comes from the toolbar theme. The play, pause and stop icons
     * take textColor through SRC_IN, which replaces each pixel's color and keeps its alpha, and
     * the title and time text use it too.
     */
    private void applyThemeColor(int color) {
        // With no swatch, the toolbar theme's color is used. If the theme attribute is missing,
        // textColor keeps its previous value.
        if(color == -1) {
            // We have not been passed a color. See if we need to use theme color
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the toolbar_theme attribute is absent from the current theme.
            if(themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        // tintColor starts as the text color and becomes the toolbar theme's accent when that
        // theme exists, with textColor as the fallback.
        tintColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        ImageView playIcon;
        ImageView pauseIcon;

        playIcon = (ImageView)findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        pauseIcon = (ImageView)findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if(stopIcon != null) {
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons and list, restores dialog and
     * refresh state, then sets up the playlist one of three ways: ask the manager to load a saved
     * expanded list, build it straight from the resource arrays, or, when the manager is already
     * loading, wait for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252421_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row updates do not change the list's own size, so RecyclerView can skip relayout of the
        // list itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent color is fetched once and reused by the share text paths.
        if(accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean hasSavedTrackItem = false;
        // Restores the info dialog's state; a saved trackItem means a lookup was running, which
        // also forces a fresh playlist load below.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackItem != null) {
                hasSavedTrackItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            // refreshInProgress comes back from StartProgressWhenActionReady, so a spinner
            // requested before recreation reappears once the menu is built.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so recreating the activity does not replay the
        // intent's track.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // The manager is not busy with this list, so the activity decides here how the playlist
        // gets built.
        if(!Radio252421_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252421_track_types, R.array.Radio252421_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
                long expireTime = 1000L * 60 * 60 * 24;     // One day
                // While the info dialog is showing or pending, a max age of 0 is passed instead of
                // one day.
                if (showingTrackInfo || hasSavedTrackItem) {
                    expireTime = 0L;
                }
                startPlaylistLoad(expireTime);
            } else {
                // A list that needs no expansion is built here directly from the four resource
                // arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252421/radio_playlist_65";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio252421_track_files,
                        R.array.Radio252421_track_titles, R.array.Radio252421_track_descriptions,
                        R.array.Radio252421_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // On a fresh launch both playlist and player are still null, so getShuffleMode
                // falls back to SEQUENTIAL.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupPlaylistList();
            }
        } else {
            // On a fresh launch expandability is computed here; after recreation it came from the
            // bundle.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252421_track_types, R.array.Radio252421_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way keeps its spinner, shown once the menu exists.
            if(Radio252421_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adFooter = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adFooter);

        // The default display's rotation is stored in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252421_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The "material" key is passed to the shared helper that decides whether the parent screen can
     * be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The content ad loads again into the same footer layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for managed dialogs; the progress dialog is removed after each use, so every showDialog
     * builds it anew, while the info dialog is reused and refilled by onPrepareDialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds the info dialog around trackInfoView, which onPrepareDialog fills, and an
     * indeterminate progress dialog whose cancel stops the lookup; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its rows and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so after a rotation the
                            // dialog is not reopened.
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and clears trackItem, so a later save does not
                // restart it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackItem = null;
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
     * Runs on every showDialog. For the info dialog it refills each row from the trackInfo fields;
     * for the progress dialog it starts the lookup for trackItem, so showing that dialog is what
     * triggers the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                // The rows are filled only while showingTrackInfo is true and the view exists.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each row's heading, divider and text are shown together for a non-empty
                    // value and all hidden otherwise; album, year, stream text and description
                    // follow the same pattern.
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(labelView != null) labelView.setVisibility(View.VISIBLE);
                        if(lineView != null) lineView.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(labelView != null) labelView.setVisibility(View.GONE);
                        if(lineView != null) lineView.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(labelView != null) labelView.setVisibility(View.VISIBLE);
                        if(lineView != null) lineView.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(labelView != null) labelView.setVisibility(View.GONE);
                        if(lineView != null) lineView.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(labelView != null) labelView.setVisibility(View.VISIBLE);
                        if(lineView != null) lineView.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(labelView != null) labelView.setVisibility(View.GONE);
                        if(lineView != null) lineView.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(labelView != null) labelView.setVisibility(View.VISIBLE);
                        if(lineView != null) lineView.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(labelView != null) labelView.setVisibility(View.GONE);
                        if(lineView != null) lineView.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(labelView != null) labelView.setVisibility(View.VISIBLE);
                        if(lineView != null) lineView.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)  {
                                // The scroll is posted so it runs after layout, when the
                                // ScrollView knows its content height; earlier, the offset would
                                // be clamped to 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(labelView != null) labelView.setVisibility(View.GONE);
                        if(lineView != null) lineView.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Held in a final local so the listeners below can use it after trackItem is
                // cleared.
                final AudioItem item = trackItem;

                if(item != null) {
                    // Live streams use the stream statistics lookup; other items read their tags
                    // from an asset or from the stream.
                    if(item.type.isLiveStream()) {
                        // A URL recorded in lastBadHtml skips the network and shows the dialog
                        // with empty stats straight away.
                        if(isNewUrl(item.uri)) {
                            trackItem = item;
                            StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {
                                @Override
                                public void onStreamStats(StreamStats stats) {
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Only I/O and parse errors record the URL; other error codes
                                    // leave it free to be tried again next time.
                                    if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                        lastBadHtml = uri;
                                    }
                                    trackInfoTask = null;
                                    trackItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Radio252421.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            };
                            StreamInfoTask2 loadStreamInfo = new StreamInfoTask2(listener);
                            trackInfoTask = loadStreamInfo;
                            loadStreamInfo.execute(item.uri);
                        } else {
                            // showTrackInfo posts its work, so the progress dialog is removed
                            // after this prepare call returns.
                            showTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        // Non-live items report artist, album and year through a TrackInfo.
                        trackItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };

                        // An asset item is opened from the APK with getAssets().openFd.
                        if (item.isAsset()) {
                            AssetInfoTask loadAssetInfo = new AssetInfoTask(listener);
                            trackInfoTask = loadAssetInfo;
                            try {
                                String assetName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the name: folder "radio"
                                // and uri "a.mp3" give "radio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                // openFd throws an IOException for a missing asset or one stored
                                // compressed.
                                loadAssetInfo.execute(getAssets().openFd(assetName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the info dialog still opens, showing only the title
                                // and description.
                                trackInfoTask = null;
                                trackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask loadStreamInfo = new StreamInfoTask(listener);
                            trackInfoTask = loadStreamInfo;
                            loadStreamInfo.execute(item.uri);
                        }
                    }
                } else {
                    // With no item the progress dialog is removed through a posted runnable.
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }


                break;
        }
    }

    /**
     * False for a null URL and for the URL stored in lastBadHtml.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Everything the info dialog and refresh spinner need is written so onCreate can restore it;
     * trackItem is written only while a lookup is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(trackItem != null) {
            outState.putParcelable("GettingTrackInfo", trackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise nothing is
        // written and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null) {
            // Save current scroll top position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The user is back from the system write-settings screen: if the permission is now granted the
     * pending action continues through the storage check, otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                // Both values must still be set, since a cancelled dialog resets them to -1.
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneAfterPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The grant is applied to pendingTrackIndex, saved before the request was made; the three
     * codes map to ringtone, notification and alarm types.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_SET_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes passed on to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second gate after write settings: setting a sound also needs storage write permission. The
     * pending pair is stored first because the permission answer arrives later in
     * onRequestPermissionsResult, and requestCode doubles as the permission request code so the
     * result maps back to a sound type.
     */
    private void setRingtoneAfterPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without the storage permission, the user is asked through a rationale dialog or the
        // system prompt; the sound is set only once a grant arrives.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*.
                // After the user sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // User reply
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode, set on entry, becomes the request
                                        // code, so onRequestPermissionsResult can tell which sound
                                        // type was asked for.
                                        ActivityCompat.requestPermissions(Radio252421.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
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
                                // User cancelled
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already granted, so the sound is set at once; a code that is not
            // one of the three sound codes does nothing, and the pending pair is cleared either
            // way.
            switch(requestCode) {
                case REQUEST_SET_RINGTONE:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user before sending them to the system write-settings screen for this package; the
     * outcome returns through onActivityResult under REQUEST_MANAGE_WRITE_SETTINGS, where the
     * pending pair is picked up again.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User reply
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS opens the per-app system screen for
                                // WRITE_SETTINGS.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes that screen open on this app's own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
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
                        // User cancelled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * One listener serves both buttons and tells them apart by BUTTON_POSITIVE or BUTTON_NEGATIVE;
     * back or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Keeps the share and refresh items only when their flags allow. The refresh item is captured
     * so showRefreshButton and hideRefreshButton can expand or collapse it, and a spinner
     * requested before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With showShareAction set, share is pinned to the action bar with its share icon;
        // otherwise the item is removed.
        if(showShareAction) {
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
        // The refresh item is kept only when the playlist can be expanded again.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshInProgress) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Empty or null messages are ignored; any other text replaces whatever the shared toast is
     * showing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Share sends plain text for the current track, or a 'listening to' line naming the app when
     * nothing is known. Repeat, shuffle and stop change playback modes; shuffle changes leave
     * handled false, so the superclass also sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                // The player's now-playing text is used unless it is the no_track placeholder, and
                // the URI is added for remote items.
                if(player != null && player.hasCurrentTrack()) {
                    String trackName = player.getNowPlayingText();
                    if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = player.getCurrentItem();
                    if(audioItem != null && audioItem.isRemote()) {
                        if(nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1){
                    // With no current track in the player, the text comes from the playlist's
                    // current item.
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
                // An empty text becomes 'listening to' followed by the app name.
                if(nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before rebuilding, so setupPlaylistList can scroll
                // back to it afterwards.
                savePlaylistState();
                startPlaylistExpand();

                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat changes need a playlist; without one the item is not marked handled and
            // passes to the superclass.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle changes apply even without a playlist, since setShuffleMode also updates the
            // player's list and preferences, but pass no toast text.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(player != null) {
                    intent = new Intent(player.getStopAction(), null, this, player.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * The item id carries the row index and the group id the action: 1 to 3 set sounds, 4 shares,
     * 6 opens track info, and 11 to 19 cover download, playback and cache actions. An id of -1 or
     * an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        Intent intent;

        // A context item with id -1 carries no row, so it is passed straight to the superclass.
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch(groupId) {
            // Each sound action first needs the write-settings permission on API 23 and above,
            // then storage permission; the row index rides along in the pending fields.
            case 1:
                // Set as ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(REQUEST_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2:
                // Set as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case 3:
                // Set as alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            // Sharing one row uses buildNowPlayingText for that item, with the app-name line as
            // fallback for an empty result.
            case 4:
                // Share
                if(shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlayingActionText = buildNowPlayingText(audioItem);
                            String nowPlayingText;
                            if(nowPlayingActionText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            } else {
                                nowPlayingText = nowPlayingActionText;
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // trackItem must be set before showDialog, because onPrepareDialog reads it to start
            // the lookup.
            case 6:
                // Track info
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Downloads now and plays the track when done. A play intent for this row and playlist
            // is wrapped in a PendingIntent for the cache service to fire after the download,
            // together with a PendingIntent that reloads the playlist file.
            case 11:
                // Download now
                if(playlist != null) {
                    AudioItem file = playlist.getItem(trackIndex);
                    if(file != null && file.isDownloadable() && !file.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next,
                        // because PendingIntents differing only in extras would otherwise be
                        // treated as the same one.
                        int uniqueId = RequestCodes.next();
                        String pendingTitle = file.title;
                        Intent autoPlayIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252421_PlaylistManager.getPrefix());
                        if (pendingTitle != null && !pendingTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", pendingTitle);
                        }
                        // The load intent lets the service rebuild this playlist from the saved
                        // JSON file before playing.
                        Intent playlistLoadIntent = Radio252421_PlaylistManager.createLoadIntent(this, "Radio252421_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        // Flags 0 creates a new PendingIntent for this request code or reuses one
                        // that already matches.
                        PendingIntent cachePendingIntent = PendingIntent.getService(this, uniqueId, autoPlayIntent, 0);
                        if (cachePendingIntent != null) {
                            // With the cache service bound the download starts through it;
                            // otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.startDownload(file.uri, false, true, cachePendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", file.uri);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", cachePendingIntent);
                                startService(intent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads later without playing afterwards; live streams and items that cannot be
            // downloaded are skipped.
            case 12:
                // Download later
                if(playlist != null) {
                    AudioItem file = playlist.getItem(trackIndex);
                    if(file != null && file.isDownloadable() && !file.type.isLiveStream()) {
                        // Without a bound cache service the download is requested by intent with
                        // AUTOPLAY false.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", file.uri);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(file.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the item does nothing.
            case 13:
                // Cancel download
                if(playlist != null && cacheService != null) {
                    AudioItem file = playlist.getItem(trackIndex);
                    if (file != null) {
                        cacheService.cancelDownload(file.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the player
            // holds.
            case 16:
                if(player != null && playlist != null) {
                    if (playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        player.playerType = 3;
                        player.setAutoPlay(false);
                        intent = new Intent(player.getPauseAction(), null, this, player.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if(player != null && playlist != null) {
                    if (playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        player.playerType = 3;
                        player.setAutoPlay(false);
                        intent = new Intent(player.getStopAction(), null, this, player.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets the row's cached size to 0, stopping playback first when the row is the
            // current track; the list redraws when anything was reset.
            case 18:
                if(player != null && playlist != null) {
                    boolean refreshList = false;
                    if (playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        player.playerType = 3;
                        player.setAutoPlay(false);
                        player.stopPlayback();
                        if(cacheService != null) {
                            cacheService.setSize(playlist.getUri(trackIndex), 0);
                        }
                        refreshList = true;
                    } else if(cacheService != null) {
                        cacheService.setSize(playlist.getUri(trackIndex), 0);
                        refreshList = true;
                    }
                    if(refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, by direct call when the cache service is bound and
            // otherwise by a DELETE intent.
            case 19:
                if(playlist != null) {
                    AudioItem file = playlist.getItem(trackIndex);
                    if(file != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", file.uri);
                            startService(intent);
                        } else {
                            cacheService.delete(file.uri);
                        }
                    }
                }
                break;
            // An unknown group falls through to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Below API 23 (M), WRITE_SETTINGS is granted at install, so there is nothing to check.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Writes the mode to both the activity's and the player's playlist, which may be the same
     * object, and stores its name under PLAYLIST_MODE in the shared audio preferences; a toast
     * shows only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if(player != null) {
            servicePlaylist = player.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The player gets the mode through setRepeatMode and the activity's playlist by field; the
     * name is stored under REPEAT_MODE, and a toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(player != null) {
            player.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Moves the playlist's current index, then reads the track from the adapter as a check that
     * the row exists. With a track and a player it hands over the playlist and starts the service
     * with the index, binding when not yet bound. The index moves even when nothing plays.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView must already have its adapter; with none, track stays null and nothing
        // plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if(track != null && player != null) {
            player.setPlaylist(playlist);
            player.playerType = 3;
            player.setAutoPlay(false);
            Intent playIntent = new Intent(player.getPlayAction(), null, this, player.getClass());
            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Invalidate old saved TextViews
            trackTitleView = null;
            // When unbound, the same play intent is used to bind, and onServiceConnected syncs the
            // UI once the service connects.
            if(!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    /**
     * Play starts from the playlist's current index and hands the playlist over first; pause and
     * stop send the player's own actions, while prev and next go through the service only when it
     * is playing this playlist.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            Intent intent;
            switch(view.getId()) {
                case R.id.play:
                    if (player != null) {
                        player.setPlaylist(playlist);
                        player.playerType = 3;

                        intent = new Intent(player.getPlayAction(), null, this, player.getClass());
                        // With no playlist, index 0 is sent.
                        int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", startIndex);
                        intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if(player != null) {
                        intent = new Intent(player.getPauseAction(), null, this, player.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if(player != null) {
                        intent = new Intent(player.getStopAction(), null, this, player.getClass());
                        startService(intent);
                    }
                    break;
                // When another list is playing, prev and next only move this playlist's current
                // index and redraw, leaving playback alone.
                case R.id.prev:
                    if(isPlayingThisPlaylist()) {
                        intent = new Intent(player.getPreviousAction(), null, this, player.getClass());
                        startService(intent);
                    } else {
                        if(playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if(isPlayingThisPlaylist()) {
                        intent = new Intent(player.getNextAction(), null, this, player.getClass());
                        startService(intent);
                    } else {
                        if(playlist != null) {
                            playlist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Any mode other than SEQUENTIAL, null included, switches shuffle off.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF, so the first tap sets ONE_TRACK.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(repeatMode) {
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
    }

    /**
     * True only when both exist and the player's playlist describes the same list as the
     * activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist());
    }

    /**
     * A negative index, such as -1 for a row with no position, is ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if(index < 0) return;

        playTrack(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id picks the action and its item id carries the row index, both read back
     * in onContextItemSelected; an invalid index adds nothing, and the ringtone entry also needs a
     * phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if(playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, matching the check in
            // setItemAsSound.
            if (ringtoneAllowed && hasCellularRadio()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The view is looked up lazily because onStop clears the cached reference only for the title
     * view and seek bar.
     */
    private void setCurrentTime(String timeString) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }


    /**
     * Creates the adapter once and later only swaps its playlist, restores the scroll, then runs
     * pending auto-play. Auto-play starts only when the player is stopped, or paused on another
     * list, so an active session is not interrupted; the pending values are cleared either way.
     */
    private void setupPlaylistList() {
        if(recyclerView == null) return;

        // The adapter is given this activity for its click and context-menu callbacks and the
        // radio row layout.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252421));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        // Both must exist; otherwise the pending values stay for onServiceConnected to use.
        if(playlist != null && player != null) {
            if(autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(player.getPlaylist());
                // && binds tighter than ||: a stopped player always qualifies, a paused one only
                // on a different list, and a playing one never.
                if (player.isStopped() || player.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else  if(autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(player.getPlaylist());
                if (player.isStopped() || player.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Publishes a fresh playlist built from the expander settings as the manager's current list,
     * then starts EXPAND with the resource array ids and file name; the manager replies with
     * PLAYLIST_EXPANDED or ERROR, and the spinner shows until then.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252421_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252421/radio_playlist_65";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // setCurrentPlaylist must run before the service starts, because the intent carries only
        // resource ids and the file name.
        Radio252421_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252421_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252421_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252421_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252421_track_types);

        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to this file.
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252421_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner ends in the PLAYLIST_EXPANDED handler or on an ERROR_EXPANDING status.
        showRefreshButton();
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports none, as
     * on a Wi-Fi-only tablet.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE));
        if(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Asks the manager to load the saved JSON playlist; it replies with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void startPlaylistLoad(long expireTime) {
        // Pick up the current playlist file
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.action.LOAD", null,
                this, Radio252421_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252421_playlist.json");
        // The maximum age is sent in milliseconds, one day from onCreate and onRestart or 0 while
        // track info is involved.
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTime);
        startService(intent);
    }

    /**
     * When the player holds another object for the same list, finds the player's current item in
     * newList and makes it current there, then hands newList over with the player's state. A
     * player on an unrelated list returns early and keeps it.
     */
    private void syncServicePlaylist(Playlist newList) {
        if(player != null && newList != null) {
            Playlist listInPlay = player.getPlaylist();
            if(listInPlay != null) {
                Playlist.prepare();
                // If the player's list equals the activity's current playlist field, index
                // matching is skipped and only the state and handover follow.
                if(!listInPlay.equals(playlist)) {
                    if(!listInPlay.isSamePlaylist(newList)) {
                        return;
                    }
                    // Compare current/playing track info
                    // First check for current index and item match
                    int index = listInPlay.getCurrentIndex();
                    // The old index is trusted when it still points at the playing item: old index
                    // 3 holding item X gives index 3 in newList as well. Otherwise X is searched
                    // in newList, by equality and then by URI, and found at, say, 5.
                    if(index == -1 || !AudioItem.areSame(listInPlay.getItem(index), player.getCurrentItem())) {
                        // Look up the playing item in the new list
                        AudioItem current = player.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end of newList leaves its current index
                    // unchanged.
                    if(newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // newList inherits the player's state, which savePlaylistState later stores by
                // name.
                newList.playerState = player.getState();
            }
            player.setPlaylist(newList);
            player.playerType = 3;
        }
    }

    /**
     * Refreshes the time, buttons and, when no title view is cached, the title from the player,
     * only while it is playing this playlist. The progress loop is restarted after removing any
     * queued copy, so only one loop runs.
     */
    private void syncPlayerUi() {
        if(player != null) {
            if(isPlayingThisPlaylist()) {
                if (player.hasCurrentTrack()) {
                    // A cached title view means setTrackTitle already ran; a fresh view after
                    // onStop or playTrack gets the player's text.
                    if (trackTitleView == null) {
                        setTrackTitle(player.getNowPlayingText());
                    }
                    int currentPosition = player.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTime("0:00");
                    }

                    // Scan again
                    if (player.isPlaying() && currentTimeView != null) {
                        // Removing first keeps repeated syncs from stacking several one-second
                        // loops.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    setCurrentTime("0:00");
                }
                updatePlayPauseButtons(player.isPlaying());
            }
        }
    }

    /**
     * Shows play or pause, never both, looking each button up again when its reference is missing.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // Pause shows only for playback of this playlist; any other playback leaves the play
        // button visible.
        showPause = showPause && isPlayingThisPlaylist();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the player with the START action and registers three local receivers, each only when
     * not already registered, since onStop clears them; it ends with a UI sync for an
     * already-bound player.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting keeps a bind from being issued twice before the connection arrives.
        if(!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null, pairing with the unregister and
        // clear in onStop.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // When the service is already bound this refreshes the controls; otherwise
        // onServiceConnected does it.
        syncPlayerUi();
    }

    /**
     * For expandable lists, reacts to the manager's last stored status: EXPANDED starts a fresh
     * expansion and SAVED reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio252421_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                // We need to start playlist process
                startPlaylistExpand();
            } else  if(playlistStatus == PlaylistStatus.SAVED) {
                // 1000 × 60 × 60 × 24 = 86,400,000 is int arithmetic, far below Integer.MAX_VALUE,
                // then widened to long.
                long expireTime = 1000 * 60 * 60 * 24;     // One day
                startPlaylistLoad(expireTime);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position and player state are saved on every pause, and retainingInstance is
     * cleared.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Publishes the playlist through setCurrentPlaylist before starting SAVE, because the intent
     * carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252421.PlaylistManager.action.SAVE", null,
                this, Radio252421_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252421_playlist.json");
        // Must come before startService so the manager saves this playlist and not an older one.
        Radio252421_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs in order: save the list, cancel the cache scan, stop blinking, unbind, unregister the
     * receivers so no broadcast reaches a stopped screen, stop the progress loop, then drop cached
     * views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving.
        if(playlistExpandable && !Radio252421_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(blinkTimer != null) {
            blinkTimer.stop();
        }
        // Unbinding only when bound; both flags are cleared so onStart binds again.
        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Removes a queued progress tick posted through the time view.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // Clearing these makes the next onStart and state broadcasts look the views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * Collapses the refresh action view and clears the pending request, so onCreateOptionsMenu
     * does not show the spinner again.
     */
    private void hideRefreshButton() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Expands the refresh action view as a spinner when the item exists; otherwise records the
     * request in refreshInProgress for onCreateOptionsMenu to replay.
     */
    private void showRefreshButton() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Cancels a running track info lookup and drops the player reference before the superclass
     * tears down.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackItem = null;
        player = null;
        super.onDestroy();
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount is rejected.
     */
    private static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks storage, a valid row, not a live stream and, for ringtones, a phone radio, showing a
     * toast for each failure; otherwise it passes the item, playlist folder and type to
     * SetRingtoneService.
     */
    private void setItemAsSound(int trackIndex, int ringtoneType) {
        if(!isExternalStorageReady()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            AudioItem track = null;
            if(playlist != null) {
                if(playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if(!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone needs a phone radio; notification and alarm sounds are
                        // allowed without one.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The folder is sent along so the service can locate asset items the same
                        // way onPrepareDialog does.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds share text: the title with artist, album and year in parentheses, comma-separated and
     * skipping empty parts, plus the URI for remote items; with no title the URI alone is used.
     * Title "Song", album "LP", year "1999" and no artist give "Song (LP, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if(item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present; otherwise the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if(hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if(hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if(hasAlbum) {
                            nowPlayingText += album;
                            if(hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if(hasYear) {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                // Remote items append their URI after a space, so the shared text links to the
                // stream.
                if (item.isRemote()) {
                    if(nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // With no title, the URI alone is used, and an empty URI leaves the text empty.
                if(item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // Even an empty text is passed through the listening_to format string.
        return getString(R.string.listening_to, nowPlayingText);
    }


}
