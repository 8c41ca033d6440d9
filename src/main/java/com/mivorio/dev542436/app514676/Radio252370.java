/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * whose local broadcasts update the play and pause buttons, the title line and the elapsed time.
 * When the playlist is expandable it comes from a playlist manager service that loads, expands and
 * saves a JSON file and answers through its own broadcasts; otherwise it is built straight from
 * resource arrays in onCreate. Track information dialogs are filled by background tasks that read
 * stream stats or tags and post their results back through a Handler. onStart binds the service
 * and registers the receivers, and onStop undoes both. Context menu actions for ringtones, sharing
 * and the audio cache pass through runtime permission and write-settings checks before any work
 * starts.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio252370 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * "material" argument.
     */
    private static MivorioActivity.ParentChecker parentReachability;

    static {
        parentReachability = new MivorioActivity.ParentChecker();
        enabled = true;
    }

    /**
     * The list shown and played. It can be replaced by the service's own instance when both
     * describe the same playlist, or by the manager's copy after a load or expand broadcast. It
     * stays null until one of those paths fills it.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreate from the track type and file arrays. It decides whether the list comes
     * through the manager, whether onStop saves it and whether onRestart reloads it. It is kept in
     * the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh entry; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The refresh entry used as a progress spinner. It is null before the menu is built and when
     * the entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so that
     * onCreateOptionsMenu can start the spinner once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainedOnConfigChange;
    /**
     * Tint for the control icons and texts; applyToolbarColors replaces this starting value from
     * the toolbar theme or a swatch color.
     */
    private int controlColor = -536870913;
    private int toolbarColor;
    private int secondaryControlColor = -536870913;
    /**
     * When true, track 0 starts once both the service and the playlist are ready. onCreate resets
     * it to false, and both start paths clear it after one use.
     */
    private boolean autoPlayFirst;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start. -1
     * means no request; the value is consumed once by onServiceConnected or
     * refreshPlaylistAdapter, whichever runs first with both parts ready.
     */
    private int autoPlayTrackIndex = -1;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    /**
     * True while the track information dialog (id 2) is up; it is saved so that a recreated
     * activity can show the dialog again.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackShoutcast;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackDescription;
    private View trackInfoView;
    private TrackInfoLoader cacheListener;
    /**
     * URI of the last live stream whose stats fetch failed with an IO or parse error. isNewBadHtml
     * compares against it, so a repeated request for the same stream skips the network and shows
     * the dialog at once.
     */
    volatile String lastBadHtml;
    /**
     * Item whose information is being fetched. It is saved as a parcelable, and on restore it
     * forces the playlist load to use a zero maximum age.
     */
    AudioItem pendingTrackItem;
    int trackInfoScrollY;
    /**
     * The running information fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by every completion path.
     */
    TrackInfoTask trackInfoTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistCacheTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Ringtone request type (1, 2 or 3) kept across permission dialogs and the system settings
     * screen; -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position paired with pendingRingtoneType; both are always reset together to -1.
     */
    private int pendingItemIndex = -1;
    /**
     * Last text put on the title line, kept even when the view is missing. Several branches
     * compare it with the no_track string before blanking the line.
     */
    private String statusText;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private TextView trackTitleView;
    private AudioService audioService;
    /**
     * True between onServiceConnected and either an unbind in onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop after unbinding; together with
     * serviceBound it keeps onStart from binding twice.
     */
    private boolean serviceBindRequested = false;
    /**
     * -1 means the accent color has not been read yet; onCreate fills it once, and the share
     * fallback text passes it along to AppInfo.getAppName.
     */
    int defaultAccentColor = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a quick series of taps replaces the text instead of
     * queuing separate toasts.
     */
    private Toast toast = null;
    /**
     * The ringtone, notification and alarm flags gate both the context menu entries and their
     * handlers; while they are false those entries are never added and the matching groups do
     * nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility the blink runnable applies to the elapsed time view; flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; background task callbacks post their dialog
     * work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Reacts to the playback service binding: it stores the service, refreshes the controls,
     * reconciles the two playlists and starts any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance; the later null checks on
            // audioService cover the case where it yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            isStreamOnly();
            updatePlaybackViews();
            // If the service holds this playlist in the Paused state, the elapsed time starts
            // blinking right after rebinding, so the paused state shows without waiting for a
            // broadcast.
            if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three outcomes: the service holds a non-empty, matching playlist, so its instance is
            // adopted; the service holds nothing, so ours is handed over; or it holds a different
            // non-empty list, which is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps the current index and player state the
                    // service is using, and the adapter is repointed so the rows show them.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // A pending index wins over autoPlayFirst. Both are cleared so the track starts
                // only once, even if the service binds again later.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops here; onStop reads it to decide whether to unbind.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Preloads the shared cache file first and then switches the service to this
            // activity's own cache file, so lookups after this point use the activity's entries.
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252370_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
            isCacheEnabled();
        }
    };

    // Toggles the elapsed time view on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it is applied. Because it starts false, the first tick
                // hides the view, the second shows it, and so on every tick of the BlinkTimer.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service position about once a second. It
     * reposts itself only while the service is playing, so the chain ends by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the time then reads "0:00", and
                    // the bar receives -1, which the SeekBar clamps into its range.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The next tick is posted on the view that handled this one;
                    // updatePlaybackViews removes pending ticks before posting, so at most one
                    // chain runs.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio252370.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // timeCurrentView, which setTimeText looks up on first use.
                isStreamOnly();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio252370.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Receives the service's local broadcasts. Everything is ignored unless the service is playing
     * this activity's playlist, so playback started from another screen leaves these controls
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState constant name, turned back into the enum
                // here. The PLAYER_TYPE extra is read but plays no part in the switch.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        // Preparing shows the service's now-playing text, shows the pause button
                        // and resets the bar and time to zero before any position arrives.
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
                    // On Stopped the title is blanked unless it already shows the no_track
                    // message, so that message stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything through updatePlaybackViews, which also
                    // restarts the one-second progress chain, and ends any blinking left over from
                    // a pause.
                    case Playing:
                        isSeekEnabled();
                        isStreamOnly();
                        updatePlaybackViews();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows draw their own play-state indicators, so the whole list is redrawn after
                // every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The SEEK_POSITION extra defaults to 0 when it is absent, which moves the bar to the
            // start and shows "0:00".
            if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                isStreamOnly();
                int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            // Missing or empty text becomes the no_track message. Non-empty text that arrives
            // while the service is Stopped is replaced by "" unless the title already shows
            // no_track. For example, "Song A" arriving after a stop, with the title reading "Song
            // B", blanks the line.
            if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR reaches the body, and its message goes onto the title line when present.
            // TRACK_CHANGED is registered for but has no effect here.
            if (!"com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the current one,
     * a missing saved list triggers an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playAfterLoad;
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252370.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playAfterLoad is true when the service exists and holds either no playlist or
                // the same one. When the service is playing another playlist, the new list is not
                // pushed to it.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playAfterLoad = false;
                } else {
                    playAfterLoad = true;
                }
                // The repeat and shuffle modes are read from the old playlist before it is
                // replaced, so the user's modes carry over to the loaded copy.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlistFromMgr = Radio252370_PlaylistManager.getCurrentPlaylist();
                if (playlistFromMgr != null) {
                    playlist = playlistFromMgr;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service's current track is mapped onto the new list
                    // first, then the adapter shows it, and only then is the list saved with the
                    // carried-over modes.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    // The list is pushed to the service a second time here, even after
                    // syncServicePlaylist, whenever the service had no other playlist.
                    if (playAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekEnabled();
                    isStreamOnly();
                    updatePlaybackViews();
                    // A load that completes while this playlist is paused in the service restarts
                    // the blinking, because the controls were refreshed just above.
                    if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            // No saved list is usable, so the list is rebuilt from the resource arrays instead.
            if ("com.mivorio.dev542436.app514676.Radio252370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like PLAYLIST_LOADED, except that no save request is sent here, since
            // expandPlaylist already asks the manager to save after expanding, and the refresh
            // spinner stops.
            if ("com.mivorio.dev542436.app514676.Radio252370.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playAfterLoad = false;
                } else {
                    playAfterLoad = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlistFromMgr = Radio252370_PlaylistManager.getCurrentPlaylist();
                if (playlistFromMgr != null) {
                    playlist = playlistFromMgr;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // The spinner stops even when the manager had no playlist to hand back.
                stopRefreshSpinner();
                return;
            }
            // Only ERROR is acted on; PLAYLIST_SAVED falls through. Of the error statuses, only
            // ERROR_EXPANDING changes the UI, by ending the spinner that expandPlaylist started.
            if (!"com.mivorio.dev542436.app514676.Radio252370.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev542436.app514676.Radio252370.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
            if (!"com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Builds the analytics event name; "Radio" in lower case gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Fixed configuration flags of this activity.
    private static boolean isCacheEnabled() {
        return false;
    }

    private static boolean isSeekEnabled() {
        return false;
    }

    private static boolean isStreamOnly() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Falls back to OFF when there is no playlist or its mode is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Reconciles audio cache entries with the files on disk and with the service's playback state,
     * away from the UI thread. It returns whether any entry changed so the list can be redrawn.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Radio252370 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. A cancelled run never redraws, even
            // when it changed entries before it stopped.
            Boolean listChanged = (Boolean) result;
            if (!isCancelled() && listChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // With no playlist or no cache service nothing is examined, and the task returns
            // false.
            Playlist playlist = activity.playlist;
            boolean listChanged = false;
            if (playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            } else {
                // The global cache and auto-download settings are read once per run, so a change
                // made during the loop applies on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service's current item is used only when the service plays this
                    // playlist. Otherwise AudioItem.empty() is used, so no row counts as the
                    // current one.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i = 0;
                    int playListCount = activity.playlist.size();
                    listChanged = false;
                    while (true) {
                        // Each index is checked for cancellation, so cancel(true) in onStop ends
                        // the loop after the current item.
                        if (i >= playListCount || isCancelled()) {
                            break;
                        }
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String key = ai.uri;
                            boolean isCurrentItem = ai.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.hasEntry(key)) {
                                CacheItem item = activity.audioCacheService.getItem(key);
                                // A downloaded flag survives only while caching is on and
                                // its file exists. An entry whose state says DOWNLOADED but whose
                                // flag is false is repaired either way: the flag is set if the
                                // file exists, otherwise the entry drops back to NONE.
                                if (item.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setFlag(key, false);
                                        listChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING mark left on any other item becomes STOPPED.
                                if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        activity.audioCacheService.download(ai.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            // The current item's state is rewritten from the live service on every
                            // run: STREAMING or PLAYING while it plays, PAUSED while paused. A
                            // stopped service leaves the entry unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                        listChanged = true;
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                        listChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a playback service only the downloaded flag and file checks run;
                    // play states are left as they are.
                    int i = 0;
                    int playlistCount = activity.playlist.size();
                    listChanged = false;
                    while (true) {
                        if (i >= playlistCount || isCancelled()) {
                            break;
                        }
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String key = ai.uri;
                            if (activity.audioCacheService.hasEntry(key)) {
                                CacheItem item = activity.audioCacheService.getItem(key);
                                if (item.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setFlag(key, false);
                                        listChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            return listChanged;
        }
    }

    /**
     * Builds the menu from the shared radio menu. Share and refresh are kept or removed by the
     * activity's flags before the base class finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar instead of
                // in the overflow.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is stored so the spinner can use it. A spinner request made before the
        // menu existed, for example during onCreate while the manager is expanding, starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Without a menu item yet, it only
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any pending request even when there is no item, so a later menu build does not start
     * a stale spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Handles the toolbar and overflow actions. Items that leave handled false also reach the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent shareIntent;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text comes first from the service's now-playing text, with the stream URI
                // appended for remote items, then from the playlist's current item, and finally
                // from a generic line naming the app.
                String trackName = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: now-playing "Song A" on a remote item with URI u gives the
                    // listening_to text for "Song A", then a space, then u.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName = trackName + " ";
                        }
                        trackName = trackName + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackName = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = trackName.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor)) : trackName;
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // There is no jump here; the item only shows a toast.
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
            // The scroll position is saved before the expand, so refreshPlaylistAdapter can
            // restore it when the new list arrives.
            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items set the mode without a toast and leave handled false, so the base
            // class also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat items count as handled only when a playlist exists to carry the mode.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the playlist through the manager. A seed playlist carrying the name, current
     * shuffle mode, repeat OFF and owner class is placed in the manager's static slot, and the
     * resource array ids tell the service where the files, titles, descriptions and types come
     * from.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252370.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252370_PlaylistManager.class);
        Playlist.PlaylistExpander le = new Playlist.PlaylistExpander(this);
        le.name = "Radio252370/radio_playlist_31";
        le.loadMode = Playlist.LoadMode.AUTOMATIC;
        le.shuffleMode = getPlaylistMode();
        le.repeatMode = Playlist.RepeatMode.OFF;
        le.ownerClassName = getClass().getName();
        // The manager reads this static slot, so the seed must be stored before startService
        // below.
        Radio252370_PlaylistManager.setCurrentPlaylist(le.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252370_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252370_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252370_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252370_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252370_playlist.json");
        // The manager writes the JSON file itself after expanding, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, stops it.
        startRefreshSpinner();
    }

    /**
     * Asks the manager for the saved JSON playlist, passing an age limit in milliseconds. The
     * reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which then starts an expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252370.PlaylistManager.action.LOAD", null, this, Radio252370_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252370_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Saves the current playlist to the JSON file. The manager takes the list from its static
     * slot, so the slot is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252370.PlaylistManager.action.SAVE", null, this, Radio252370_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252370_playlist.json");
        Radio252370_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Second step of setting a sound: it makes sure the storage permission is granted, then calls
     * setAudioAs. The request is stored first so that onRequestPermissionsResult or a dialog can
     * finish or drop it.
     */
    private void setAudioAsWithPermission(int requestType, int position) {
        this.pendingRingtoneType = requestType;
        this.pendingItemIndex = position;
        // 0 is PackageManager.PERMISSION_GRANTED; any other result needs a request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android suggests a rationale, the explanation dialog comes first and the system
            // prompt follows only after its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE;
                            // both buttons share this listener.
                            case -2:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                return;
                            case -1:
                                // The request type doubles as the permission request code, and
                                // onRequestPermissionsResult maps codes 1 to 3 back to sound
                                // types.
                                ActivityCompat.requestPermissions(Radio252370.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                return;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt is shown directly, with the same request-type
            // code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Request types map to sound types 1, 2 and 4, the values getSoundTypeName names as
        // ringtone, notification and alarm. So menu type 3 becomes 4.
        switch (requestType) {
            case 1:
                setAudioAs(position, 1);
                break;
            case 2:
                setAudioAs(position, 2);
                break;
            case 3:
                setAudioAs(position, 4);
                break;
            default:
                break;
        }
        // Cleared only on the granted path; the paths that wait for a result keep the pending
        // values for their callbacks.
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * First step when the app may not write system settings. It explains the need, and on OK opens
     * the system screen for this package; onActivityResult with code 50 continues with
     * setAudioAsWithPermission.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        this.pendingRingtoneType = requestType;
        this.pendingItemIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        return;
                    case -1:
                        // MANAGE_WRITE_SETTINGS with a package: URI opens the per-app toggle; the
                        // result arrives with request code 50.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Both buttons get the same click listener, which tells them apart by its which argument. A
     * back press goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid, that the item is not a live stream, and that a ringtone has phone service. Only
     * then are the item, folder and type handed to SetRingtoneService. Each failure shows its own
     * toast.
     */
    private void setAudioAs(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ai = null;
                if (playlist.isValidIndex(position)) {
                    ai = playlist.getItem(position);
                }
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the ringtone; a device without telephony refuses it, while
                    // notification and alarm sounds are still allowed.
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", ai);
                    intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up on first use and keeps it, so calls made before the controls exist
     * are silently ignored.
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
     * statusText is updated even when the view is missing, so the text is still saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private void setTrackTitle(String titleLine) {
        statusText = titleLine;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleLine);
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the shared toast gets its text replaced and is
     * shown again.
     */
    private void showToast(String text) {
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

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, which can be a
     * different object, and stores the mode's name under PLAYLIST_MODE. A toast appears only when
     * text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // The service's playlist is updated even when it is another screen's list.
        Playlist oldPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (oldPlaylist != null) {
            oldPlaylist.shuffleMode = shuffleMode;
        }
        // commit writes synchronously, so the stored mode is on disk before this returns.
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Like setShuffleMode, but the service is told through setRepeatMode and the name is stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * A private preferences file with a fixed name, unlike getPreferences, which is per activity
     * and holds the scroll state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the saved first row; index 0 is used when nothing is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's player state and current index in
     * this activity's preferences.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example when one row is taller than the list,
            // and is stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Stops the timer and forces the time view visible, so a blink never leaves it hidden. It does
     * nothing until the view has been found.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks the seek bar up on first use and, like setTimeText, does nothing when it is missing.
     */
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
     * Pause replaces play only when the service is playing and holding this playlist. For example,
     * while the service plays another screen's list, play stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the controls only while the service holds this playlist. The title is set only
     * when trackTitleView is null, which is true after playTrack or onStop dropped the view.
     */
    private void updatePlaybackViews() {
        if (audioService != null && isCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Pending ticks are removed before posting, so repeated calls keep a single
                // progress chain.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // Runs whether or not a track is loaded, so the buttons always match the service's
            // playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Selects position in the playlist and asks the service to play it. It requires the adapter to
     * have an item at that position and a known service; otherwise only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter lookup checks that the position exists in what the list currently shows.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached view makes the next updatePlaybackViews set the title from the
            // service.
            trackTitleView = null;
            // When the service is not bound yet, it binds with the same play intent;
            // onServiceConnected then refreshes the controls instead of updatePlaybackViews below.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackViews();
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service on the same track.
     * Inside the new list the current index is located by item and then by URI, and the service's
     * player state is copied over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // equals compares against the playlist field, which the receivers have already set
                // to the new list. When the service's own list is a different playlist, nothing is
                // handed over.
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when its item is still the service's current item.
                    // Otherwise the new list is searched. Example: the service plays item X, which
                    // sits at index 4 in the new list, so the new list's current index becomes 4.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            index = newPlaylist.indexOf(activeItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // With no service playlist, the new list is handed over as it is, without the
                // index search.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Cancels any running information fetch and drops the references before the activity goes
     * away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Codes 1 to 3 are the request types sent by setAudioAsWithPermission; they map to sound types
     * 1, 2 and 4 as in that method.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults[0] == 0 means PERMISSION_GRANTED. An empty array, which Android
                // delivers when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAs(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAs(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAs(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is dropped for every code, including ones passed on to the base
        // class.
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * True only when the service is known, this activity has a playlist, and the service's
     * playlist is the same one.
     */
    private boolean isCurrentPlaylist() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The cache service resolves the stored file name to a full path. Without that service, or
     * with an empty name, the file counts as missing.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True for a non-null URI that differs from the last failed one; null is false. Example: after
     * u1 failed, u1 is false and u2 is true.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Shows the current playlist and starts a pending auto-play. The adapter is created once, with
     * this activity as its click and context menu listener, and later only gets the new list.
     * Auto-play waits until both the playlist and the service exist.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio252370));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Runs after every list change, so the saved first row comes back after a reload.
        restoreScrollPosition();
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // Auto-play runs only when the service is stopped, or paused on a different playlist, so
        // it never interrupts this playlist. The request is cleared whether or not it played.
        if (this.autoPlayTrackIndex >= 0) {
            boolean activeIsPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !activeIsPlaylist)) {
                playTrack(this.autoPlayTrackIndex);
            }
            this.autoPlayTrackIndex = -1;
        } else {
            if (!this.autoPlayFirst) {
                return;
            }
            boolean activeIsPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !activeIsPlaylist)) {
                playTrack(0);
            }
        }
        this.autoPlayFirst = false;
    }

    /**
     * Called from background task callbacks. The work is posted to the main thread, where it
     * closes the progress dialog, fills the fields, scrolls to the top and opens the information
     * dialog.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamStats streamStats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(trackItem, streamStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream. Artist, album and year are always blanked, since
     * stream stats carry none.
     */
    private void setTrackInfo(AudioItem trackItem, StreamStats streamStats) {
        String shoutcastInfo;
        // StreamStats.empty() is compared by identity, so only that shared instance counts as
        // having no stats.
        if (streamStats != null && streamStats != StreamStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the text is the item title, two line breaks and the song. Example:
            // "Station" and "Tune" give "Station", an empty line, then "Tune".
            trackTitle = streamStats.getSongTitle().length() > 0 ? trackItem.title + lineSeparator + lineSeparator + streamStats.getSongTitle() : trackItem.title;
            // The status line reads online for any nonzero status; the other lines are listener
            // counts and the bitrate, filled into string resources.
            shoutcastInfo = new StringBuilder()
                    .append(getString(streamStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamStats.currentListeners), Integer.valueOf(streamStats.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamStats.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamStats.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamStats.bitrate))).toString();
        } else {
            trackTitle = trackItem.title;
            shoutcastInfo = "";
        }
        trackShoutcast = shoutcastInfo;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = trackItem.description;
    }

    /**
     * Builds the listening_to text for an item. Present album, artist and year are appended in
     * brackets in that order, and remote items get their URI appended after a space.
     */
    private String getNowPlayingText(AudioItem ai) {
        String nowPlayingText = "";
        if (ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                // Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)".
                // With only an artist, "Song (B)".
                boolean useAlbum = album != null && album.length() > 0;
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useYear = year != null && year.length() > 0;
                if (useAlbum || useArtist || useYear) {
                    String details = title + " (";
                    if (useAlbum) {
                        details = details + album;
                        if (useArtist) {
                            details = details + ", " + artist;
                        }
                        if (useYear) {
                            details = details + ", " + year;
                        }
                    } else if (useArtist) {
                        details = details + artist;
                        if (useYear) {
                            details = details + ", " + year;
                        }
                    } else {
                        if (useYear) {
                            details = details + year;
                        }
                    }
                    title = details + ")";
                }
                if (ai.isRemote()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + ai.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                // An item without a title falls back to its URI. With neither, the placeholder is
                // filled with an empty string.
                String url = ai.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = ai.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Names the sound type for messages. Types other than 1, 2 and 4 throw, and setAudioAs only
     * passes those three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE means a device
     * with no telephony, such as a Wi-Fi-only device.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED; storage that is read-only or removed fails this
     * check.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry's group id encodes the action and its item id carries the row position;
     * onContextItemSelected decodes both. Track info (group 6) is offered for any row with an
     * item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same check setAudioAs makes before
            // acting.
            if (ringtoneEnabled && hasPhoneService()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252370_activity_title);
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
        // Class names of the parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 returns from the write-settings screen. Whether permission was given is read from
     * canWriteSettings, since that screen's result code is not used. On success the storage
     * permission step follows with the stored request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setAudioAsWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Click handler for the playback controls and the shuffle and repeat indicators.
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
                // Play starts the playlist's current index, or 0 without a playlist, and always
                // hands this playlist to the service first.
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
            // Previous and next go through the service only while it plays this playlist.
            // Otherwise they move only the local cursor and redraw the rows, without starting
            // playback.
            if (isCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: a playlist on
            // ONE_TRACK moves to ALL_TRACKS and shows the repeating_all_songs toast.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatMode()) {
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
     * Runs context menu actions. The item id is the row position and the group id is the action;
     * unknown groups fall through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Item id -1 is Menu.NONE, which carries no row position, so such items go to the base
        // class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only stores the item and shows progress dialog 3; onPrepareDialog starts the
        // actual fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    this.pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Set by the actions that start playback or a download, so the analytics helpers run once
        // after the switch.
        boolean trackEvent = false;
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    // Each sound action checks write-settings first and then storage permission;
                    // when a permission is missing the flow continues in a callback.
                    if (canWriteSettings()) {
                        setAudioAsWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem ai = this.playlist.getItem(position);
                        if (ai != null) {
                            String trackName = getNowPlayingText(ai);
                            // getNowPlayingText wraps the item in the listening_to text, and the
                            // app-name line is used when that text is empty.
                            String shareText = trackName.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultAccentColor)) : trackName;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
            // Downloads the item and plays it afterwards. The cache service receives a
            // PendingIntent that asks AudioService to play this row of this playlist, plus a
            // nested PendingIntent that reloads the saved playlist file.
            case 11:
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(position);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so
                        // Android does not reuse an earlier PendingIntent with an equal intent for
                        // a different track.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = ai.title;
                        Intent autoIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                        autoIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                        autoIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            // The playlist id and manager prefix let the service find this
                            // playlist later without this activity.
                            autoIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252370_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio252370_PlaylistManager.createLoadIntent(this, "Radio252370_playlist.json");
                        autoIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, autoIntent, 0);
                        if (autoPlayIntent != null) {
                            // With a bound cache service the download starts directly; otherwise
                            // AudioCacheService is started with the same URI, the autoplay flag
                            // and the PendingIntent as extras.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(ai.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", ai.uri);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without autoplay, under the same rules: it must be downloadable and not a
            // live stream.
            case 12:
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(position);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", ai.uri);
                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            this.audioCacheService.download(ai.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem ai = this.playlist.getItem(position);
                    if (ai != null) {
                        this.audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start playback of the row.
            case 14:
            case 15:
                playTrack(position);
                trackEvent = true;
                break;
            // Pause and stop act only on the row the service is currently playing from this
            // playlist.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Stops the row if it is playing here, and asks the cache service to set its size to
            // 0; the list is redrawn only when something was changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean refresh = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setSize(this.playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setSize(this.playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, either directly or by starting the cache service with a
            // DELETE action.
            case 19:
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(position);
                    if (ai != null) {
                        if (this.audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", ai.uri);
                            startService(cacheIntent);
                        } else {
                            this.audioCacheService.delete(ai.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Builds the controls and the list, restores the saved state, and then gets the playlist, from
     * the manager or straight from resources. It finishes by setting the volume stream, the
     * content ad and the control colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio252370_activity_title);
        // The controls come from a ViewStub; when inflation yields nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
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
        // The layout must contain the recycler view, because it is used without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultAccentColor == -1) {
            this.defaultAccentColor = AppInfo.getAccentColor(this);
        }
        boolean restoringDialog = false;
        // A restored bundle brings back the dialog state, the cached track info, the title text
        // and the spinner and refresh flags.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringDialog = this.showingTrackInfo;
            // The key string differs from the field name; onSaveInstanceState writes the same key.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running also counts as a dialog to restore.
            if (this.pendingTrackItem != null) {
                restoringDialog = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title text through setTrackTitle puts it back on screen before the
            // service reports anything.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreating the activity after
        // rotation does not play the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // When the manager is already loading or expanding, no new request is sent. Only the flags
        // are set, and the spinner starts when an expand is running.
        if (!Radio252370_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252370_track_types, R.array.Radio252370_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; it drops to 0 while a track-info dialog is being
                // restored.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || restoringDialog) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistExpander le = new Playlist.PlaylistExpander(this);
                le.name = "Radio252370/radio_playlist_31";
                le = le.fromResources(this, R.array.Radio252370_track_files, R.array.Radio252370_track_titles, R.array.Radio252370_track_descriptions, R.array.Radio252370_track_types);
                le.loadMode = Playlist.LoadMode.AUTOMATIC;
                le.shuffleMode = getPlaylistMode();
                le.repeatMode = Playlist.RepeatMode.OFF;
                le.ownerClassName = getClass().getName();
                this.playlist = le.build();
                refreshPlaylistAdapter();
            }
        } else {
            // With a saved bundle the flags were already restored above, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252370_track_types, R.array.Radio252370_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio252370_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the control color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Sets the control color from the toolbar theme when color is -1, otherwise from the given
     * color. The secondary color is the theme's accent, falling back to the control color, and the
     * play, pause and stop icons and both texts are tinted.
     */
    private void applyToolbarColors(int color) {
        int toolbarTheme;
        // When the theme attribute is missing (0), controlColor keeps its previous value.
        if (color == -1) {
            toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.controlColor = color;
        }
        this.secondaryControlColor = this.controlColor;
        toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryControlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.controlColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch color of -1 leaves the controls' background unchanged, but the tint color is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int toolbarTintColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarTintColor);
    }

    /**
     * Dialog 2 shows track information and dialog 3 is the progress dialog shown while it is
     * fetched. These managed dialogs are created once and then reused, so onPrepareDialog refills
     * them on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Dialog 3 is removed rather than dismissed in every path, so the next request builds
            // a fresh one.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog;
                // without a task the dialog only closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills the title, using a placeholder when it is empty, and shows or hides each
        // of the other sections, with its heading and rule, depending on whether its text is
        // empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : getString(R.string.track_has_no_title));
                }
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                    // The scroll restore sits in the description branch, so with no description
                    // the dialog opens at the top.
                    return;
                }
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(this.trackDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Scrolling is posted so that it runs after layout, when the content height is
                    // known.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem. With no pending item, the dialog is
            // removed again through the handler.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                // Live streams fetch stream stats, unless this URI failed last time, in which case
                // the dialog opens at once with empty stats.
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        StreamInfoTask2.DownloadListener2 streamCallback = new StreamInfoTask2.DownloadListener2() {
                            @Override
                            public void onStreamStats(StreamStats streamStats) {
                                showTrackInfo(trackItem, streamStats);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // Only IO and parse errors remember the URI; other error codes
                                // allow another try on the next request.
                                if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
                                    lastBadHtml = uri;
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                Toast.makeText(Radio252370.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    // The empty stats instance makes setTrackInfo leave out the stats block.
                    showTrackInfo(trackItem, StreamStats.empty());
                    return;
                }
                // Other items read tags, either from an asset file or from the URL; the callback
                // clears the task state and shows dialog 2 on the main thread.
                this.pendingTrackItem = trackItem;
                TrackInfoListener tagCallback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null result gives empty title, album, artist and year; an empty title
                        // then shows the placeholder.
                        final String title = info != null ? info.title : "", album = info != null ? info.album : "";
                        final String artist = info != null ? info.artist : "", year = info != null ? info.year : "";
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackTitle = title;
                                    trackAlbum = album;
                                    trackArtist = artist;
                                    trackYear = year;
                                    trackShoutcast = "";
                                    trackDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // An asset is opened from the playlist's folder when it has one. Example: folder
                // "music" and file "a.mp3" open "music/a.mp3".
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTagTask = new AssetInfoTask(tagCallback);
                    this.trackInfoTask = assetTagTask;
                    try {
                        String fileName = trackItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTagTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still opens with the item's
                        // own title and description and no stats.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(trackItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask urlTagTask = new StreamInfoTask(tagCallback);
                this.trackInfoTask = urlTagTask;
                urlTagTask.execute(new String[]{trackItem.uri});
                return;
            }
            // Posting the removal defers it until after this prepare call has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Loads the content ad again when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The scroll position is saved on every pause, so reloads after returning restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        retainedOnConfigChange = false;
    }

    /**
     * Only expandable playlists reload on restart: an EXPANDED status triggers a new expand, SAVED
     * loads the file with the 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252370_PlaylistManager.getStatus(this);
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

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedOnConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and fetch state, the cached info fields, the spinner and refresh flags, and
     * the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is up; otherwise the
        // key is left out, and onCreate reads 0.
        if (showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binding happens once per start. serviceBindRequested blocks a second bindService while a
     * bind is still pending.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // The bind requests PLAYER_TYPE 3 on AudioService; onServiceConnected completes the setup.
        if (!(this.serviceBound || this.serviceBindRequested)) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered with LocalBroadcastManager only when its field is null, and
        // onStop unregisters it and clears the field, so start and stop stay paired.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252370.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252370.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252370.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // On the first start the service is not known yet, so this refreshes only after a restart;
        // the binding callback covers the rest.
        updatePlaybackViews();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, and stops blinking. It then unbinds, unregisters all three receivers, stops the
     * progress chain, and drops the cached views and any spinner request.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio252370_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        stopBlinking();
        // Both binding flags are reset, so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Removing the pending tick stops the one-second chain while the activity is not visible.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        // The cached views are dropped so they are looked up again after a restart; this also lets
        // updatePlaybackViews set the title again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The activity's content comes from the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
