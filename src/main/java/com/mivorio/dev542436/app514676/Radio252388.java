/*
 * Runs the radio screen: it shows a playlist in a RecyclerView, binds to AudioService for playback
 * and mirrors the service's state in a control bar of play, pause, stop, title and elapsed-time
 * views. onCreate either builds the list from resource arrays or asks Radio252388_PlaylistManager
 * to LOAD or EXPAND it, and the finished list comes back through PlaylistManagerReceiver via the
 * manager's static current playlist. onStart binds the service and registers three local
 * receivers, and onStop saves, unbinds and unregisters them. The playlist object is shared by the
 * adapter, the service and the manager, and it is handed to the service with playerType 3 before
 * playback starts. Track details come from background tasks whose callbacks fill the trackInfo
 * fields and show a dialog, and context-menu entries cover sharing, caching, playback and setting
 * a track as a ringtone, notification or alarm sound.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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

public class Radio252388 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Background pass that brings cache entries in line with files on storage and with the
     * service's playback state. onStop cancels it and clears this reference.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBinding is set just before bindService and cleared in onStop, so onStart issues at
     * most one bind while a connection is outstanding. serviceBound turns true in
     * onServiceConnected and false on disconnect or unbind.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Set and cleared by cacheConnection together with cacheService.
     */
    private boolean cacheBound;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Binding is
     * asynchronous, so nearly every use checks it for null first.
     */
    private AudioService audioService;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private AudioServiceReceiver audioReceiver;

    /**
     * The list the adapter shows. It is replaced when the manager reports a loaded or expanded
     * list, and onServiceConnected may swap in the service's own instance when both hold the same
     * playlist, so the activity and the service then share one object.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a list that has to be expanded through the playlist
     * manager. It decides whether onCreate loads through the manager, whether onStop saves and
     * whether onRestart reloads, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    private TrackInfoLoader cacheTaskHolder;
    /**
     * These fields hold the text the track-info dialog shows. The info callbacks fill them,
     * onPrepareDialog copies them into the dialog view, and they are saved and restored across
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. onPrepareDialog for DIALOG_WAITING reads it to start
     * the fetch, and it is saved under GettingTrackInfo so a recreated activity can fetch again.
     */
    AudioItem pendingItem;
    /**
     * Records that the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can show it once refreshItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu entry is kept. It is set only for expandable lists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved and compared against the no_track string.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private View trackInfoView;

    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, and -1 means none. It
     * is consumed once, either in refreshTrackList or in onServiceConnected, whichever finds both
     * a list and a service first.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Switches for context-menu entries. With these initial values only sharing is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Ringtone menu type (1, 2 or 3) and list position that wait on a permission answer. A value
     * of -1 in both means nothing is pending, and both are reset after each answer or refusal.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;

    /**
     * -1 means not yet resolved. onCreate fills it once from AppInfo, and it colours the app name
     * used in share texts.
     */
    int accentColor = -1;

    /**
     * Bound to the thread that builds the activity, so posted runnables run there. Track-info
     * results go through it before touching dialogs.
     */
    private final Handler handler = new Handler();

    private AudioCacheService cacheService;
    /**
     * Created lazily by showToast and reused, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Tint for the control-bar icons and text. It starts as a mostly opaque white until
     * applyToolbarColor replaces it with a theme or swatch colour.
     */
    private int toolbarTint = 0xdfffffff;
    /**
     * A colour of -1 asks for the text colour of the toolbar theme, and if that theme attribute is
     * missing the previous tint stays. Any other value is used as is. toolbarTintAlt is then set
     * to the theme's accent colour, falling back to the tint. The tint is applied to the play,
     * pause and stop icons and to the title and time text, and views missing from the layout are
     * skipped.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            toolbarTint = color;
        }
        // The alternate tint starts equal to the main one, so it is defined even when no toolbar
        // theme exists.
        toolbarTintAlt = toolbarTint;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTintAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarTint);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps only the icon's alpha shape and paints it entirely in the tint.
            playView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarTint);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarTint);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    private int toolbarTintAlt = 0xdfffffff;

    /**
     * statusText is stored before the view lookup, so the text survives in saved state even when
     * the layout has no title view. The view is found once and cached until onStop or playTrack
     * clears it.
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
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Reads the service position and shows it as formatted time, optionally on the seek bar too.
     * It reposts itself every 1000 ms only while the service reports playing, so the chain ends by
     * itself after a pause or stop. It posts on the seek bar when one exists, otherwise on the
     * time view, and returns at once when there is no service.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getPosition();

                // A position of -1 means the service has none yet, and 0:00 is shown for it.
                if (position == -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

                // A single delayed repost keeps the clock ticking; updatePlaybackUi removes
                // pending copies before starting a new chain.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Without a seek bar only the time text is updated.
                int position = audioService.getPosition();

                if (position == -1) {
                    setCurrentTimeText("0:00");
                } else {
                    setCurrentTimeText(TimeFormatter.format(position));
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each timer tick flips the elapsed-time view between visible and invisible, which makes the
     * clock blink while playback is paused. The state handlers that stop it also force the view
     * back to VISIBLE, so the clock is not left hidden halfway through a blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Phase of the blink; true means the next tick makes the view visible.
     */
    private boolean timeBlinkOn = false;

    /**
     * Walks the playlist on a worker thread and makes each cache entry agree with storage and with
     * playback, returning a Boolean that says whether anything changed. The worker reads activity
     * fields and calls the cache service directly; only onPostExecute touches views.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio252388 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Boxed into the task's result; only true leads to a redraw of the rows.
            boolean cacheChanged = false;

            // Without both a list and a cache service there is nothing to compare, so the pass
            // returns false.
            if (activity.playlist == null || activity.cacheService == null) {
                return cacheChanged;
            }

            // Both settings are read once, so every item in one pass is judged by the same values.
            boolean cachingEnabled = CacheSettings.isCacheEnabled();
            boolean allowDownload = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                // Playback states are applied only when the service is on this same playlist; the
                // later state updates test this flag as well as the current-item match.
                boolean audioServiceActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                AudioItem currentItem = audioServiceActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                AudioCacheService cacheService = activity.cacheService;

                int playlistCount = activity.playlist.size();

                for (int i = 0; i < playlistCount; i++) {
                    // Checked before each item so that cancel(true) from onStop ends the pass
                    // early. Changes already made to earlier entries stay.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    boolean itemIsCurrent = item.isSameAs(currentItem);

                    // Items without a cache entry are skipped by the file checks but can still
                    // receive a playback state below.
                    if (cacheService.hasEntry(uri)) {
                        CacheItem cacheItem = cacheService.getItem(uri);

                        // Example: an entry flagged cached whose file was removed, or any cached
                        // entry while caching is disabled, loses its flag and counts as a change.
                        if (cacheItem.cached) {
                            boolean isCached = cachingEnabled && activity.isCacheFileExisting(cacheItem.fileName);
                            if (!isCached) {
                                activity.cacheService.setFlag(uri, false);

                                cacheChanged = true;
                            }
                        } else {
                            // A finished download that is not yet flagged gets the flag when its
                            // file exists; otherwise its state goes back to NONE.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = cachingEnabled && activity.isCacheFileExisting(cacheItem.fileName);
                                if (!isCached) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setFlag(uri, true);
                                }

                                cacheChanged = true;
                            }
                        }

                        // This state is read from the entry fetched before the updates above.
                        CacheItem.CacheState cacheState = cacheItem.state;

                        // Queued entries start downloading only when auto-download is on and the
                        // item is a downloadable, non-live file.
                        if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.download(item.uri);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                (!audioServiceActive || !itemIsCurrent)) {
                            // Not the track the service is playing
                            activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                            cacheChanged = true;
                        }
                    }

                    // The service's current item is marked STREAMING or PLAYING while playing and
                    // PAUSED while paused. Any other service state leaves the entry as the steps
                    // above set it.
                    if (audioServiceActive && itemIsCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                            }
                            cacheChanged = true;
                        } else if (activity.audioService.isPaused()) {
                            cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            cacheChanged = true;
                        }
                    }
                }
            } else {
                // Have playlist, but no audio service
                int playlistCount = activity.playlist.size();

                for (int i = 0; i < playlistCount; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;

                    if (activity.cacheService.hasEntry(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);

                        if (cacheItem.cached) {
                            boolean isCached = cachingEnabled && activity.isCacheFileExisting(cacheItem.fileName);
                            if (!isCached) {
                                activity.cacheService.setFlag(uri, false);
                                cacheChanged = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = cachingEnabled && activity.isCacheFileExisting(cacheItem.fileName);
                                if (!isCached) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setFlag(uri, true);
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Cast back from the Boolean that doInBackground returned.
            Boolean cacheChanged = (Boolean) result;
            // A cancelled task skips the redraw even when it had already changed entries.
            if (!isCancelled() && cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Registered in onStart for the two result actions of SetRingtoneService. Both actions are
     * matched and neither changes anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No-op
            } else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
                // No-op
            }
        }
    }

    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives the results of Radio252388_PlaylistManager. The lists themselves arrive through the
     * manager's static getCurrentPlaylist and not inside the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed before the playlist field is replaced, so it compares
                // the service against the old list. It is true only when the service has no list
                // yet or was already on this activity's list. Only then is the freshly loaded list
                // pushed to the service, so a service playing some other list keeps it.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat keeps the current list's mode on every load. Shuffle comes from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // A null result leaves the current list and the UI as they were.
                Playlist loadedPlaylist = Radio252388_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // At this point playlist already points at the new list, so
                    // syncWithServicePlaylist treats it as the activity's list. It copies the
                    // service's current track and state into it and may push it to the service.
                    syncWithServicePlaylist(playlist);
                    // Rebinds the adapter to the new list and may start a pending auto-play track.
                    refreshTrackList();
                    // Writes the freshly loaded list back through the manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        // 3 is the player type this screen always gives the service; the same
                        // value goes out as the PLAYER_TYPE extra.
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Starts the blinking clock when the service was already paused on this list
                    // as the list arrived.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved list could not be used, so the list is built again from resources
                // through an EXPAND request.
                expandPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list, but nothing is saved here, because
                // expandPlaylist asks the manager to save after expanding. The refresh spinner
                // stops whether or not a list came back.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio252388_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev542436.app514676.Radio252388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.Radio252388.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as the name of an enum constant; valueOf throws if the name
                // matches no PlaylistStatus constant.
                String errorName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorName);
                    switch (status) {
                        // Only a failed expansion stops the refresh spinner; other error statuses
                        // change nothing.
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
        }  // onReceive()
    }  // AudioCacheServiceReceiver

    /**
     * Reflects AudioService broadcasts in the control bar. Every broadcast is ignored unless the
     * service is on this activity's playlist, so a service playing another screen's list never
     * changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant, because valueOf rejects a
                // missing or unknown name.
                String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, the pause button and a steady clock at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar reference is cleared in onStop, so it is looked up again
                        // here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            // Reset the seekbar
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // After a stop the title is blanked, but the no_track text is left in
                        // place when it is already showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        // Pausing shows the play button and starts the clock blinking.
                        updatePlayPauseVisibility(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi restarts the once-a-second progress chain before the
                        // buttons are switched.
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so they pick up the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value drives the seek bar and the formatted time text.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track. A text that arrives while the service is
                // Stopped becomes "" unless no_track is already showing, which matches the Stopped
                // branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                // The error replaces the title; a null message leaves the title alone.
                String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }  // onReceive()
    }  // AudioServiceReceiver

    /**
     * URL of the stream whose info request last failed with a parse or I/O error. It is written
     * from a task callback, read by isDifferentFromLastBad, and saved under LastBad7Html.
     */
    volatile
    String lastBadHtml;

    /**
     * Rotation of the default display, recorded once at creation.
     */
    private int displayRotation = -1;

    /**
     * On connect it takes the service from the binder, refreshes the control bar and then
     * reconciles the playlists. A service with no list or an empty one receives this list. A
     * service on the same playlist has its instance adopted here and given to the adapter, so both
     * use one object. A different non-empty list is left playing. Last, a pending auto-play
     * starts, with autoPlayTrack taking precedence over autoPlayPending.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder binder) {
            // The binder carries a reference whose get() may yield null; the checks that follow
            // allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            updatePlaybackUi();

            // The clock starts blinking at once if the service is already paused on this list.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Auto-play is switched off on the service each time this connection hands it
                    // the list or adopts its list.
                    audioService.setAutoPlay(false);
                } else {
                    boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
                    if (samePlaylist) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // Consumed here, so refreshTrackList does not start the same track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                    return;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            // audioService keeps its reference after a disconnect; only serviceBound changes,
            // which lets onStart bind again.
            serviceBound = false;
        }
    };

    /**
     * On connect the service reference is stored, preload is called with one cache file name and
     * switchTo with this screen's own file name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.preload("audio_cache.dat");
            cacheService.switchTo("Radio252388_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            cacheBound = false;
            // The cacheTaskHolder reference is dropped together with the binding.
            cacheTaskHolder = null;
        }
    };

    TrackInfoTask trackInfoTask;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch colour of -1 leaves the control bar background unchanged. The text colour is
        // still applied, with -1 meaning the theme colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }  // getHandleCustomWindowColor()

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }  // getActivityTypeForAnalytics()

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252388_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static ParentChecker, passing the string "material".
        return parentChecker.isReachable(this, "material");
    }
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The steps run in a fixed order. The control-bar stub is inflated before the button lookups.
     * The RecyclerView and its layout manager exist before refreshTrackList or restoreListPosition
     * can run. Saved state is read before the playlist branch, because whether a track-info dialog
     * was involved picks the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252388_activity_title);

        // The stub is replaced by the radio_controls layout. With NO_ID the inflated root keeps
        // the id from its own layout.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.radio_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View controlBar = musicControlStub.inflate();
            if (controlBar == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and sends its clicks to onClick.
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
        // Tells the RecyclerView that its own size does not depend on the adapter contents.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when a track-info dialog was open or a fetch was running when the state was saved.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pendingItem means the waiting dialog was up. When that managed dialog is
            // shown again, onPrepareDialog restarts the fetch from this item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the title back before the service has reconnected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so recreating the activity does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; this instance
        // waits for the manager's broadcast.
        if (Radio252388_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Expandability is recomputed only on a fresh start; after recreation the saved
                // value stays.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252388_track_types, R.array.Radio252388_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio252388_PlaylistManager.isExpanding(this)) {
                // The spinner appears only for an expansion, not for a plain load.
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252388_track_types, R.array.Radio252388_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge;
                // Example: with no dialog involved the limit is 24*60*60*1000 = 86,400,000 ms;
                // with a track-info dialog open or pending it is 0.
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                } else {
                    // Reload if the saved playlist is older than one day
                    maxAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAge);
            } else {
                // Lists that need no expansion are built here from the four resource arrays, with
                // no manager round trip. The name matches the one expandPlaylist uses.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio252388/radio_playlist_43";
                Playlist.PlaylistExpander loadedExpander = playlistExpander
                        .fromResources(this,
                                R.array.Radio252388_track_files,
                                R.array.Radio252388_track_titles,
                                R.array.Radio252388_track_descriptions,
                                R.array.Radio252388_track_types);
                loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Repeat starts OFF, and shuffle comes from getPlaylistMode, which falls back to
                // SEQUENTIAL when neither a list nor a service exists yet.
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshTrackList();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Read only when a default display is returned.
            displayRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's text colour until a swatch colour arrives.
        applyToolbarColor(-1);
    }  // onCreate()

    /**
     * The share item is pinned to the action bar when shareVisible is set and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, and it becomes refreshItem. If
     * the spinner was requested before the menu existed, it is shown now. The superclass receives
     * the inflater, the menu and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Items that leave handled false, including both shuffle entries, also reach the superclass,
     * and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                // Example share text: a remote station titled "X" becomes listening_to("X")
                // followed by a space and its URL. With no service track, the list's current item
                // is described instead, and an empty result falls back to the app name.
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track placeholder does not count as a title.
                    if (!(nowPlayingText == null || nowPlayingText.length() == 0 ||
                            nowPlayingText.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeNowPlaying(currentItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // The repeat entries need a list; without one they fall through to the superclass.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service start intent carrying the service's stop action,
                    // rather than as a direct call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshTrackList can restore
                // it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                buildEventName();
                getActivityTitleForAnalytics();
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }  // onOptionsItemSelected()

    /**
     * Called from task callbacks. The task and the pending item are cleared first, so later saves
     * or cancels see no fetch in progress. The dialog work is posted to handler so it runs on the
     * handler's thread. Example: item title "J" with song "S" becomes "J", two line separators,
     * then "S", and the listener, peak, max and bitrate lines fill the shoutcast section.
     */
    private void showTrackInfo(final AudioItem itemForTrackInfo, final StreamStats stats) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAITING);

                    // Null or empty stats give the title alone and an empty shoutcast section,
                    // which onPrepareDialog then hides.
                    if (stats == null || stats == StreamStats.empty()) {
                        trackInfoTitle = itemForTrackInfo.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = itemForTrackInfo.title + newline + newline + stats.getSongTitle();
                        } else {
                            trackInfoTitle = itemForTrackInfo.title;
                        }

                        StringBuilder text = new StringBuilder();
                        // A status of 0 reads as offline; any other value reads as online.
                        if (stats.status != 0) {
                            text.append(getString(R.string.metadata_status_online));
                        } else {
                            text.append(getString(R.string.metadata_status_offline));
                        }
                        text.append(newline);
                        text.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
                        text.append(newline);

                        text.append(getString(R.string.metadata_peak_listeners, stats.peakListeners));
                        text.append(newline);
                        text.append(getString(R.string.metadata_max_listeners, stats.maxListeners));
                        text.append(newline);
                        text.append(getString(R.string.metadata_bitrate, stats.bitrate));

                        trackInfoShoutcast = text.toString();
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemForTrackInfo.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies these fields into the
                    // dialog view.
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(itemForTrackInfo.uri);
                }  // run()
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row and the playback position are stored on every pause.
        saveListPosition();

        retainingConfig = false;
    }  // onPause()

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this list. Example: a service playing another screen's list still leaves the
     * play button here.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean visibleState = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visibleState) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visibleState) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }  // updatePlayPauseVisibility()

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled and the pending item dropped before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }  // onDestroy()

    /**
     * Undoes onStart. The list is saved first, unless the manager is already saving or expanding.
     * Then the cache pass is cancelled, the blink stopped, the service unbound and all three
     * receivers unregistered and nulled, so onStart registers fresh ones. The cached title view
     * and seek bar are dropped so they are looked up again, and clearing the title view also lets
     * updatePlaybackUi set the title anew.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio252388_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // serviceBinding is reset as well, or the next onStart would never bind again.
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
            // Stops the progress chain when it was posted on the time view.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * The list reaches the manager through setCurrentPlaylist, which has to happen before the SAVE
     * intent starts; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev542436.app514676.Radio252388.PlaylistManager.action.SAVE", null, this, Radio252388_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252388_playlist.json");
        Radio252388_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }  // savePlaylist()

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // The flag blocks a second bindService while the first is outstanding; playTrack also
        // binds when no connection exists.
        if (!serviceBound && !serviceBinding) {
            // Only allow one connection
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            // The PLAYER_TYPE extra matches the playerType value this class sets on the service.
            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep each receiver from being registered twice; onStop nulls them after
        // unregistering.
        if (audioReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252388.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252388.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252388.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the control bar up to date if the service is already connected.
        updatePlaybackUi();
    }  // onStart()

    /**
     * Runs each time a managed dialog is shown. For DIALOG_TRACK_INFO it copies the trackInfo
     * fields into the view inflated in onCreateDialog. For DIALOG_WAITING it starts the fetch
     * whose callback later fills those fields and shows DIALOG_TRACK_INFO.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            // Also returns when this instance never inflated trackInfoView.
            if (!showingTrackInfo || trackInfoView == null) return;

            TextView textView;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String text;
                // A missing title shows the track_has_no_title text instead of an empty line.
                if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                    text = getString(R.string.track_has_no_title);
                } else {
                    text = trackInfoTitle;
                }
                textView.setText(text);
            }

            View divider = trackInfoView.findViewById(R.id.artist_heading);
            View divider2 = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, shoutcast and description) hides its heading,
            // line and text when its field is null or empty, and shows all three otherwise.
            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

                if (divider2 != null) {
                    divider2.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (divider2 != null) {
                    divider2.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            divider = trackInfoView.findViewById(R.id.album_heading);
            divider2 = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (divider2 != null) {
                    divider2.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (divider2 != null) {
                    divider2.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            divider = trackInfoView.findViewById(R.id.year_heading);
            divider2 = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (divider2 != null) {
                    divider2.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (divider2 != null) {
                    divider2.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            divider = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider2 = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (divider2 != null) {
                    divider2.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (divider2 != null) {
                    divider2.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            divider = trackInfoView.findViewById(R.id.description_heading);
            divider2 = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (divider2 != null) {
                    divider2.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (divider2 != null) {
                    divider2.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it happens after the text has been laid out.
                    // trackInfoScrollY is 0 for fresh info and the saved offset after recreation.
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
        } else if (dialogId == DIALOG_WAITING) {
            final AudioItem audioItem = pendingItem;
            // With no item to look up, an error task is posted that removes the waiting dialog and
            // shows a toast.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
                return;
            }

            // A live stream whose URL matches lastBadHtml skips the stats request, and the dialog
            // opens without a stats section.
            if (audioItem.type.isLiveStream()) {
                if (isDifferentFromLastBad(audioItem.uri)) {
                    pendingItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);

                    StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audioItem.uri});
                } else {
                    showTrackInfo(audioItem, StreamStats.empty());
                }
            } else {
                pendingItem = audioItem;
                PlaylistInfoCallback callback = new PlaylistInfoCallback(this, audioItem);

                // Asset paths are relative to the playlist folder. Example: folder "radio" and uri
                // "a.mp3" open "radio/a.mp3"; a null or empty folder uses the uri as it is.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(uri);

                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFallbackTask(this, audioItem));
                        }
                    }
                } else {
                    // Other items read their details from the URI with StreamInfoTask, reporting
                    // to the same callback.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audioItem.uri});
                }
            }
        }
    }  // onPrepareDialog()

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isDifferentFromLastBad(String fileUrl) {
        // A null URL gives false, so no stats fetch starts for it.
        return fileUrl != null && !fileUrl.equals(lastBadHtml);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * DIALOG_TRACK_INFO inflates the view kept in trackInfoView. Both OK and cancel clear
     * showingTrackInfo, so onSaveInstanceState stops recording the dialog as open. Cancelling
     * DIALOG_WAITING aborts the fetch and removes the dialog, so the next show creates it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        final Radio252388 activity = this;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.showingTrackInfo = false;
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

            case DIALOG_WAITING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAITING);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Ids for showDialog and removeDialog; the superclass handles every other id.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_WAITING = 3;

    /**
     * Scroll offset of the track-info text, saved and restored with the dialog.
     */
    int trackInfoScrollY;

    @Override
    public void onResume() {
        super.onResume();
    }  // onResume()

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed here. An EXPANDED status expands again, a SAVED
        // status reloads with the one-day limit, and any other status leaves the list.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252388_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24*60*60*1000 = 86,400,000 ms, the same limit onCreate uses.
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Publishes a list built from a fresh expander, with only its name and modes set, through
     * setCurrentPlaylist. It then asks the manager to expand it from the four resource arrays and
     * to save the result to Radio252388_playlist.json. The refresh spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        // The intent is built with the application context.
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252388.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252388_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio252388/radio_playlist_43";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio252388_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252388_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252388_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252388_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252388_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252388_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * maxAge is sent in milliseconds. A PLAYLIST_NOT_LOADED reply makes the receiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252388.PlaylistManager.action.LOAD", null, this, Radio252388_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252388_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The keys match the ones onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is open; otherwise nothing is stored and
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onClick(View view) {
        int id;
        if (view == null) {
            return;
        }

        switch (id = view.getId()) {
            case R.id.play:
                // Play always hands this list to the service first, so pressing play takes the
                // service over from any other list. The index sent is the list's current index, or
                // 0 when there is no list.
                if (audioService != null) {
                    // Set playlist before starting service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", currentIndex);
                    serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);

                    startService(serviceIntent);
                    // The returned strings are not kept.
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;

            case R.id.prev:
                // When the service is on this list, it moves to the previous track itself.
                // Otherwise only the local cursor moves and the rows redraw, with no playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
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
                break;

            case R.id.next:
                // Same split as prev; a manual advance moves the local cursor.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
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
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing
                // list or mode counts as OFF.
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
                break;

        }
    }  // onClick()

    /**
     * Applies the mode to the service and the local list and stores its name as REPEAT_MODE in the
     * shared player preferences. commit writes synchronously. A toast appears only for a non-empty
     * message, and the menu callers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences playbackPrefs = getPlayerPreferences();
        if (playbackPrefs != null) {
            SharedPreferences.Editor editor = playbackPrefs.edit();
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
     * Unlike repeat, shuffle is set on the service's own playlist object, which is a different
     * list when the service plays another screen's playlist. The mode name is stored as
     * PLAYLIST_MODE.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences playbackPrefs = getPlayerPreferences();
        if (playbackPrefs != null) {
            SharedPreferences.Editor editor = playbackPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Hands the loaded playlist to the audio service, keeping the track it is currently on
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // A service without a list simply receives the new one. When the service holds a different
        // playlist altogether, nothing is pushed and the service keeps what it plays.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers have already set playlist to newPlaylist, so equality means the service
                // holds this very list and index recovery is skipped.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service list says index 3 but the service is on another item.
                    // The new list is searched for that item, then by its URI, and if it sits at 5
                    // the new cursor becomes 5. An index still at -1 or out of range leaves the
                    // cursor alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied into the list, and saveListPosition stores it by
                // name.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns false without a cache service or with a null or empty name; otherwise the file
     * system is asked about the path the service builds.
     */
    private boolean isCacheFileExisting(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Creates the adapter on the first call and swaps the list into it afterwards, then restores
     * the scroll position. Without both a list and a service it stops there, and a pending
     * auto-play track then waits for onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio252388));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Example: the service is paused on another screen's list, samePlaylist is false,
                // so autoPlayTrack starts here. If it is paused on this list, nothing starts.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Consumed even when nothing started, so the track never starts twice.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * 50 is the request code of the write-settings screen opened by requestSettingsWriteAccess. On
     * return, access is checked again; if granted, the stored type and position are retried
     * through saveTrackAs, and a refusal clears them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final int REQUEST_SETTINGS_WRITE_ACCESS = 50;

        if (requestCode == REQUEST_SETTINGS_WRITE_ACCESS) {
            boolean canWrite = false;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                canWrite = android.provider.Settings.System.canWrite(this);
            } else {
                canWrite = true;
            }

            if (canWrite) {
                if (pendingRequestType != -1 && pendingRequestItem != -1) {
                    saveTrackAs(pendingRequestType, pendingRequestItem);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id the action: 6 track info, 1
        // ringtone (phones only), 2 notification sound, 3 alarm sound, 4 share. An invalid
        // position gets no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                int trackMenuId = 6;

                menu.add(trackMenuId, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneCapable()) {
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
    }

    /**
     * Reads the row from the item id and dispatches on the group id. Groups 1 to 4 and 6 are
     * handled first, and other numbers go through a second switch for playback and cache actions.
     * Unrecognised groups and an id of -1 reach the superclass, and everything else returns true
     * even when a check stopped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aMenuItem) {
        int position = aMenuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(aMenuItem);
        }

        int itemType = aMenuItem.getGroupId();
        boolean notifyAdapter;
        Intent intent;
        if (itemType == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // The waiting dialog starts the fetch for this item in onPrepareDialog.
                    pendingItem = item;
                    showDialog(DIALOG_WAITING);
                }
            }
        } else {
            switch (itemType) {
                case 1:
                    if (ringtoneEnabled) {
                        // Without WRITE_SETTINGS access on API level M and later, the user is
                        // first sent to the system screen, and saveTrackAs runs later from
                        // onActivityResult.
                        if (canWriteSettings()) {
                            saveTrackAs(1, position);
                        } else {
                            requestSettingsWriteAccess(1, position);
                        }
                        break;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveTrackAs(2, position);
                        } else {
                            requestSettingsWriteAccess(2, position);
                        }
                        break;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveTrackAs(3, position);
                        } else {
                            requestSettingsWriteAccess(3, position);
                        }
                        break;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        int errorMessage;
                        intent = null;
                        String message;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                // Same text as the toolbar share uses for a list item, with the
                                // app-name fallback.
                                message = describeNowPlaying(item);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                errorMessage = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorMessage = R.string.error_no_playlist;
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                        break;
                    }
                    break;
                default:
                    switch (itemType) {
                        case 16:
                            if (audioService != null && playlist != null) {
                                // 16 pauses and 17 stops, but only when the row is the current
                                // track of the list the service is playing.
                                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                                if (playlistIsPlaying) {
                                    boolean trackIsPlaying = playlist.isCurrentIndex(position);
                                    if (trackIsPlaying) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);

                                        intent = new Intent(
                                                audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                                        startService(intent);
                                    }
                                }
                            }
                            break;

                        case 17:
                            if (audioService != null && playlist != null) {
                                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                                if (playlistIsPlaying) {
                                    boolean trackIsPlaying = playlist.isCurrentIndex(position);
                                    if (trackIsPlaying) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);

                                        intent = new Intent(
                                                audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                                        startService(intent);
                                    }
                                }
                            }
                            break;

                        case 18:
                            if (audioService != null && playlist != null) {
                                notifyAdapter = false;

                                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                                if (playlistIsPlaying) {
                                    boolean trackIsPlaying = playlist.isCurrentIndex(position);
                                    if (trackIsPlaying) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        // 18 stops playback when the row is playing and in every
                                        // case resets the cached size to 0 when a cache service is
                                        // bound, then redraws the rows.
                                        audioService.stopPlayback();

                                        if (cacheService != null) {
                                            cacheService.setSize(playlist.getUri(position), 0);
                                        }

                                        notifyAdapter = true;
                                    } else if (cacheService != null) {
                                        notifyAdapter = true;
                                        cacheService.setSize(playlist.getUri(position), 0);
                                    }
                                } else if (cacheService != null) {
                                    notifyAdapter = true;
                                    cacheService.setSize(playlist.getUri(position), 0);
                                }

                                if (notifyAdapter) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;

                        case 11:
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(position);
                                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                    // 11 downloads the track and plays it afterwards. A
                                    // PendingIntent for the PLAY action carries the track index,
                                    // the list id and a nested PendingIntent that reloads the
                                    // saved list, and it is handed to the cache service. Two fresh
                                    // request codes keep the two PendingIntents distinct.
                                    int requestId = RequestCodes.next();

                                    Playlist currentPlaylist = playlist;
                                    String label = item.title;

                                    intent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);

                                    if (currentPlaylist != null) {
                                        intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }

                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252388_PlaylistManager.getActionPrefix());

                                    if (label != null && !label.isEmpty()) {
                                        intent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", label);
                                    }

                                    Intent loadIntent = Radio252388_PlaylistManager.createLoadIntent(this, "Radio252388_playlist.json");
                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(
                                                    this,
                                                    RequestCodes.next(),
                                                    loadIntent,
                                                    0));

                                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, intent, 0);
                                    if (autoPlayIntent == null) {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    } else {
                                        // A bound cache service is called directly; otherwise a
                                        // DOWNLOAD intent with AUTOPLAY true and the PendingIntent
                                        // is started.
                                        if (cacheService != null) {
                                            cacheService.startDownload(item.uri, false, true, autoPlayIntent);
                                        } else {
                                            Intent cacheIntent = new Intent(
                                                    "com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
                                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT",
                                                    autoPlayIntent);
                                            startService(cacheIntent);
                                        }
                                        buildEventName();
                                        getActivityTitleForAnalytics();
                                    }
                                }
                            }
                            break;

                        case 12:
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(position);
                                // 12 downloads without playing, again only for downloadable
                                // non-live items.
                                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                    if (cacheService == null) {
                                        intent = new Intent(
                                                "com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                        startService(intent);
                                    } else {
                                        cacheService.download(item.uri);
                                    }
                                }
                            }
                            break;

                        case 19:
                            // 19 deletes the cached copy, either directly or through a DELETE
                            // intent.
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(position);
                                if (item != null) {
                                    if (cacheService == null) {
                                        intent = new Intent(
                                                "com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
                                        startService(intent);
                                    } else {
                                        cacheService.delete(item.uri);
                                    }
                                }
                            }
                            break;

                        case 13:
                            // 13 cancels a download and needs a bound cache service.
                            if (playlist != null && cacheService != null) {
                                AudioItem item = playlist.getItem(position);
                                if (item != null) {
                                    cacheService.cancelDownload(item.uri);
                                }
                            }
                            break;

                        case 14:
                        case 15:
                            // 14 and 15 both play the row.
                            playTrack(position);
                            buildEventName();
                            getActivityTitleForAnalytics();
                            break;

                        default:
                            return super.onContextItemSelected(aMenuItem);
                    }
                    break;
            }
        }

        return true;
    }

    private boolean canWriteSettings() {
        boolean result;

        // Before API level M write access needs no runtime check, so the result is true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager leaves the result true.
     */
    private boolean isPhoneCapable() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(
                android.os.Environment.getExternalStorageState());
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu type (1, 2 or 3) that saveTrackAs passed in, and type 3
        // maps to setAudioAs type 4. The row comes from pendingRequestItem, and both pending
        // values are cleared whatever the outcome, including unknown codes.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAudioAs(pendingRequestItem, 1);
                    }  // Permission granted
                }    // Grant results exist
                break;

            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAudioAs(pendingRequestItem, 2);
                    }   // Permission granted
                }    // Grant results exist
                break;

            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAudioAs(pendingRequestItem, 4);
                    }  // Permission granted
                }    // Grant results exist
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }   // Switch

        pendingRequestType = -1;
        pendingRequestItem = -1;
    }    // onRequestPermissionsResult()

    /**
     * Accepts 1, 2 and 4 and throws for anything else; every call in this class passes one of
     * these three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Checks run in order: storage mounted, list present, index valid, not a live stream, and
     * telephony present for a ringtone (type 1). Each failure shows a toast and stops. Success
     * hands the item, the playlist folder and the type to SetRingtoneService.
     */
    private void setAudioAs(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG)
                            .show();
                } else if (!isPhoneCapable() && type == 1) {
                    // No telephony on this device
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
        }
    }

    /**
     * The pending values are stored first so onActivityResult can retry. The positive button opens
     * the system write-settings screen for this package with code 50, which has to match the
     * constant in onActivityResult; the negative button or a dismissal clears them.
     */
    private void requestSettingsWriteAccess(final int ringtoneType, final int position) {
        final int REQUEST_SETTINGS_WRITE_ACCESS = 50;

        pendingRequestType = ringtoneType;
        pendingRequestItem = position;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.mivorio.dev542436.app514676"));
                                startActivityForResult(
                                        intent,
                                        REQUEST_SETTINGS_WRITE_ACCESS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; a dismissal
     * goes to cancelListener.
     */
    private void showPermissionRationale(
            String message,
            DialogInterface.OnClickListener yesListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, yesListener);
        builder.setNegativeButton(android.R.string.cancel, yesListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The pending values are stored first, because the permission answer arrives later in a
     * callback. Without storage permission, either a rationale dialog or a direct request follows,
     * with the type as request code. With permission, it maps 3 to setAudioAs type 4, runs at once
     * and clears the pending values.
     */
    private void saveTrackAs(int type, int position) {
        pendingRequestType = type;
        pendingRequestItem = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio252388.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setAudioAs(position, 1);
                    break;

                case 2:
                    setAudioAs(position, 2);
                    break;

                case 3:
                    setAudioAs(position, 4);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestItem = -1;
        }
    }


    @Override
    public void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    private static String buildEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Moves the list cursor, then takes the item from the adapter. When the item or the service is
     * missing nothing is sent, although the cursor has already moved. Otherwise it hands the list
     * to the service and starts PLAY with the index, binding when no connection exists and
     * refreshing the control bar when one does.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            // Set playlist before starting service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Clearing the cached title view makes updatePlaybackUi set the title from the
            // service's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }  // playTrack()

    /**
     * Stores the first completely visible row, or 0 when none is, in activity-private preferences,
     * together with the list's player state name and current track.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Scrolls to the stored row, or to 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * One shared preferences file holds both REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the list's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private boolean isPlayingCurrentPlaylist() {
        // False without a service or a list; otherwise the two playlists are compared with
        // isSamePlaylist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The view is looked up once and cached until onStop.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Does nothing unless the service is on this list. The title is set only when the cached title
     * view is null, and an unknown position of -1 shows 0:00. While playing, the progress chain is
     * restarted, and the play and pause buttons follow the service state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                String text = "0:00";
                if (position != -1) {
                    text = TimeFormatter.format(position);
                }

                setCurrentTimeText(text);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single update chain however often this
                        // runs.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a deferred spinner is not shown later.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Null or empty messages show nothing.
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
     * Example: title "T", artist "A", no album, year "Y" becomes "T (A, Y)", and a remote item
     * adds a space and its URI. An item without a title uses its URI alone, with no suffix, and a
     * null item puts an empty title into listening_to.
     */
    private String describeNowPlaying(AudioItem item) {
        String title;

        if (item == null || item.title == null || item.title.length() == 0) {
            if (item != null &&
                    !(item.uri == null || item.uri.length() == 0)) {
                title = item.uri;
            } else {
                title = "";
            }
        } else {
            title = item.title;

            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasYear = item.year != null && item.year.length() > 0;

            if (hasArtist || hasAlbum || hasYear) {
                title += " (";

                if (hasArtist) {
                    title += item.artist;

                    if (hasAlbum) {
                        title += ", " + item.album;
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else {
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    }
                } else {
                    if (hasAlbum) {
                        title += item.album;
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else {
                        if (hasYear) {
                            title += item.year;
                        }
                    }
                }

                title += ")";
            }

            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    // Stats listener of the live-stream task.
    static final class TrackInfoCallback implements StreamInfoTask2.DownloadListener2
    {
       final Radio252388 outer;
       final AudioItem item;

       TrackInfoCallback( Radio252388 outer, AudioItem item )
       {
          this.outer = outer;
          this.item = item;
       }

       @Override
       public final void onStreamStats( StreamStats stats )
       {
          // showTrackInfo posts the dialog work to the activity's handler.
          outer.showTrackInfo( item, stats );
       }

       @Override
       public final void onError( String streamUrl, int status )
       {
          // Only these two failure codes record the URL in lastBadHtml.
          if (status == StreamInfoTask2.ERROR_PARSE || status == StreamInfoTask2.ERROR_IO)
          {
             outer.lastBadHtml = streamUrl;
          }
          // The task and pending item are cleared before the error task runs.
          outer.trackInfoTask = null;
          outer.pendingItem = null;
          // Run directly instead of being posted, so the dialog removal and the toast happen on
          // the callback's own thread.
          new TrackInfoErrorTask( outer ).run();
       }
    }

    // Tag listener of the asset and file tasks.
    static final class PlaylistInfoCallback implements TrackInfoListener
    {
       final Radio252388 outer;
       final AudioItem item;

       PlaylistInfoCallback( Radio252388 outer, AudioItem item )
       {
          this.outer = outer;
          this.item = item;
       }

       @Override
       public final void onTrackInfo( TrackInfo info )
       {
          // The waiting dialog is removed before the info dialog is shown.
          outer.removeDialog( DIALOG_WAITING );
          outer.trackInfoTask = null;
          outer.pendingItem = null;
          outer.trackInfoTitle = item.title;
          // With null info, the dialog shows only the item's title and description. The shoutcast text
          // is always cleared.
          if (info != null)
          {
             outer.trackInfoArtist = info.artist;
             outer.trackInfoAlbum = info.album;
             outer.trackInfoYear = info.year;
          }
          else
          {
             outer.trackInfoArtist = "";
             outer.trackInfoAlbum = "";
             outer.trackInfoYear = "";
          }
          outer.trackInfoShoutcast = "";
          outer.trackInfoDescription = item.description;
          outer.trackInfoScrollY = 0;
          outer.showingTrackInfo = true;
          outer.showDialog( DIALOG_TRACK_INFO );
       }
    }

    // Posted when an asset cannot be opened: the dialog shows the item's title and description.
    static final class TrackInfoFallbackTask implements Runnable
    {
       final Radio252388 outer;
       final AudioItem item;

       TrackInfoFallbackTask( Radio252388 outer, AudioItem item )
       {
          this.outer = outer;
          this.item = item;
       }

       @Override
       public final void run()
       {
          // Produces the same result as PlaylistInfoCallback with null info.
          outer.removeDialog( DIALOG_WAITING );
          outer.trackInfoTitle = item.title;
          outer.trackInfoArtist = "";
          outer.trackInfoAlbum = "";
          outer.trackInfoYear = "";
          outer.trackInfoShoutcast = "";
          outer.trackInfoDescription = item.description;
          outer.trackInfoScrollY = 0;
          outer.showingTrackInfo = true;
          outer.showDialog( DIALOG_TRACK_INFO );
       }
    }

    static final class TrackInfoErrorTask implements Runnable
    {
       final Radio252388 outer;

       TrackInfoErrorTask( Radio252388 outer )
       {
          this.outer = outer;
       }

       @Override
       public final void run()
       {
          // Used when there is no item to look up and when a stream info request fails: it closes
          // the waiting dialog and shows a toast.
          outer.removeDialog( DIALOG_WAITING );
          Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
       }
    }
}
