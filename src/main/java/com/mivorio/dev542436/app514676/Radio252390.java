/*
 * Runs a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback by binding to AudioService and sending it intents. State
 * comes back through local broadcasts: AudioServiceReceiver updates the title, elapsed time, seek
 * bar and play/pause buttons, while PlaylistManagerReceiver takes in playlists that
 * Radio252390_PlaylistManager loaded or expanded in the background and handed over through its
 * shared-playlist slot. onStart binds the service and registers three receivers, and onStop undoes
 * each of those steps, so code that touches audioService or cached views must cope with nulls
 * outside that window. Context-menu actions open a track-info dialog filled by background tasks,
 * set ringtone, notification or alarm sounds behind two permission flows, share text, and manage
 * downloads through AudioCacheService.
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
 * Implements View.OnClickListener for the transport buttons and the two PlaylistAdapter callbacks,
 * so row taps arrive in onItemClick and row context menus in onCreateItemContextMenu; setupAdapter
 * hands this activity to the adapter.
 */
public class Radio252390 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One static checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();
    private static boolean enabled =
true;

    /**
     * Builds the analytics event name, "radio_event", on each call.
     */
    private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * Fixed analytics type label; the matching title comes from the string resource in the next
     * method.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252390_activity_title);
    }

    /**
     * Set in onCreate and used by onStart and onStop for every receiver registration, so it must
     * exist before onStart runs, which the activity lifecycle guarantees.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True only from onServiceConnected until onStop unbinds or the service disconnects; onStop
     * uses it to decide whether unbindService is needed.
     */
    private boolean audioBound = false;
    /**
     * Set as soon as a bind is requested, so a second onStart or a playTrack call does not bind
     * again while the first request is still pending; onStop clears it together with audioBound.
     */
    private boolean bindRequested = false;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken from the binder's reference in onServiceConnected and cleared only in onDestroy, so it
     * can still hold the last service after onStop or a disconnect.
     */
    private AudioService audioService;
    /**
     * The list this screen shows; it is replaced wholesale by the service's own instance when both
     * describe the same playlist, or by the manager's shared playlist after a load or expansion.
     */
    private Playlist playlist;
    /**
     * Toolbar swatch colour, painted onto the music controls strip in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Default tint for the control icons and texts until applyToolbarTheme replaces it.
     */
    private int themeColor = 0xdfffffff;
    private int themeColorDark = 0xdfffffff;
    /**
     * Both are set in onCreate; CacheSyncTask and several handlers read recyclerView without a
     * null check, so it must exist in the layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated once per creation of the track-info dialog in onCreateDialog; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track-info fields are written by showTrackInfo, saved and restored across recreation,
     * and read back by onPrepareDialog to fill each dialog section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the row whose info is being fetched and pendingTask its background task; both
     * are set when the fetch starts and cleared on result, error, dialog cancel or onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Holds the uri of the last live stream whose stats fetch failed with an IO or parse error;
     * isNewHtml compares against it so that stream is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it decides
     * whether onStop saves, onRestart reloads, and whether the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the service and the adapter are ready; it is
     * cleared after that attempt.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is retained and cleared again on every onPause.
     */
    private boolean retainingInstance;
    /**
     * These flags gate both building the row context menu and handling its items, so an action is
     * offered and performed only when its flag is set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;
    /**
     * A single reused Toast, so a new repeat or shuffle message replaces the one on screen instead
     * of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it, and it survives recreation through the saved bundle.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none; it is consumed
     * once by onServiceConnected or setupAdapter, whichever first sees both a service and a
     * playlist.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 marks the accent colour as not yet read; onCreate fills it from AppInfo.
     */
    int accentColor =
-1;
    /**
     * Null until the options menu is built, or when refresh was removed from it; showRefreshAction
     * and hideRefreshAction treat null as nothing to animate.
     */
    private MenuItem refreshMenuItem;
    /**
     * True from showTrackInfo until the dialog is closed with OK or cancelled; saved so the dialog
     * content is refilled after recreation.
     */
    boolean showingTrackInfo;

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * On connect it takes the service, refreshes the controls, resumes the paused blink,
     * reconciles the two playlists and then consumes any pending auto-play, in that order so
     * playTrack sees the reconciled list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; the reference it holds can yield null, which is
            // why each later step checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            updateProgressUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A paused playback of this list is shown by blinking the elapsed time, so
                        // the blink restarts whenever the activity reconnects.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Only a service list that matches ours is adopted, so the current index and
                // player state shown are the ones actually playing; a service busy with another
                // non-empty list is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every handover to the service writes player type 3 and turns auto-play
                        // off, matching the PLAYER_TYPE extra of 3 sent with the bind intent in
                        // onStart.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No playlist in the service yet, provide ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack index wins over autoPlayPending, and both are reset so
                // setupAdapter does not start playback a second time; for example AutoPlayTrack 2
                // plays row 2 and leaves autoPlayTrack at -1.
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
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Bound state and service reference for the audio cache; both are set only through
     * cacheConnection.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * On connect the cache service first preloads the shared cache file and then switches to this
     * screen's own cache file; on disconnect the track-info loader is dropped with the binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252390_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheInfo = null;
        }
    };

    /**
     * Each tick applies the stored visibility to the elapsed-time text and then flips it, so
     * successive ticks alternate shown and hidden; started on Paused and stopped on every other
     * state and in onStop.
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

    @Override
    public void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);
        // The two flags together prevent a second bind while one is pending or already active.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the intent also tells it
            // to use player type 3.
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Created only when null, and onStop nulls it after unregistering, so each start/stop
        // cycle registers each receiver exactly once.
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
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // These five actions are the replies from Radio252390_PlaylistManager to the load, save
        // and expand requests sent by this activity.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252390.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252390.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252390.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // If the bind is still pending this may do nothing; onServiceConnected calls it again once
        // the service arrives.
        updateProgressUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // savePlaylist replaces the manager's shared playlist, so it is skipped while the
            // manager reports a save or an expansion in progress.
            if (!Radio252390_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Resetting both flags lets the next onStart bind again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Removes the pending one-second updates that were posted on the elapsed-time view.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Nulling titleView makes the next updateProgressUi set the title again from the service,
        // and seekBar is looked up afresh when the Stopped state needs it.
        titleView = null;
        seekBar = null;
        // Collapses any refresh spinner and clears the pending request, since the menu item may
        // not survive until the next start.
        hideRefreshAction();
    }

    @Override
    public void onPause() {
        // Stores the scroll position and playback state on every pause so restoreScrollPosition
        // can bring the list back.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Radio252390_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key "LastBad7Html" must match the one onCreate reads, so rename both sides together.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Refreshed from the live view so the restored dialog scrolls back to where the
                // user was.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(contentColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView() {
        // The base layout audio_main holds the music_controls stub that onCreate inflates with
        // radio_controls.
        setContentView(R.layout.audio_main);
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheInfo;
    /**
     * Looked up lazily and nulled in onStop, so each user must check for null or look it up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * The visibility the next blink tick applies.
     */
    private boolean blinkVisible = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Publishes the current playlist through the manager's static shared slot before starting the
     * save, so the service finds the list when it handles the SAVE action; the file name must
     * match the one used by load and expand.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252390.PlaylistManager.action.SAVE",
                null, this, Radio252390_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252390_playlist.json");
        Radio252390_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved file; it answers with PLAYLIST_LOADED, whose list is
     * taken from the shared slot, or PLAYLIST_NOT_LOADED, which makes the receiver fall back to
     * refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252390.PlaylistManager.action.LOAD",
                null, this, Radio252390_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252390_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Places a template playlist carrying the current shuffle mode and repeat OFF in the shared
     * slot, then asks the manager to expand it from the four resource arrays and save the result;
     * the spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252390.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio252390_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252390/radio_playlist_45";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Read before any replacement, so the current shuffle choice carries over into the
        // refreshed list.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio252390_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252390_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252390_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252390_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252390_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252390_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    // Checks that the cached file behind the given cache path exists
    private boolean cachedFileExists(String path) {
        // Returns false without touching storage when the service is missing or the path is null
        // or empty.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Brings cache entries in line with the files on disk and with current playback, returning
     * whether any entry changed so onPostExecute can redraw the list; the radio field must be set
     * before execute because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio252390 radio;

        @Override
        protected final Object doInBackground(Object[] param) {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {
                // The cache settings are read once per run, so a setting changed mid-run takes
                // effect on the next run.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a service, cache flags are repaired and playback states mirrored; without
                // one, only the flags are repaired.
                if (radio.audioService != null) {
                    boolean isPlayingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for the
                    // current one, and the checks below also test isPlayingThisPlaylist.
                    AudioItem current = isPlayingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = radio.playlist.size();
                    changed = false;
                    // The loop stops at the next row after cancellation; changes already made stay
                    // in the cache.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(current);
                            if (radio.audioCacheService.hasEntry(uri)) {
                                CacheItem entry = radio.audioCacheService.getItem(uri);
                                // A flagged entry loses its flag when caching is disabled or its
                                // file is gone.
                                if (entry.cached) {
                                    boolean canPin = cachingEnabled && radio.cachedFileExists(entry.fileName);
                                    if (!canPin) {
                                        radio.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = cachingEnabled && radio.cachedFileExists(entry.fileName);
                                    if (isDownloaded) {
                                        radio.audioCacheService.setFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = entry.state;
                                // Queued entries are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs whether or not the row had a cache entry: the current track
                            // mirrors the service as STREAMING, PLAYING or PAUSED, and any other
                            // service state skips the row through continue.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                AudioCacheService target;
                                CacheItem.CacheState nextState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        target = radio.audioCacheService;
                                        nextState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        target = radio.audioCacheService;
                                        nextState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    target = radio.audioCacheService;
                                    nextState = CacheItem.CacheState.PAUSED;
                                }
                                target.setState(uri, nextState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Service-less pass: the same flag repair, but entries that are already
                    // consistent skip the change count through continue.
                    int playlistSize = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.hasEntry(uri)) {
                                CacheItem entry = radio.audioCacheService.getItem(uri);
                                if (entry.cached) {
                                    boolean canPin = cachingEnabled && radio.cachedFileExists(entry.fileName);
                                    if (canPin) {
                                        continue;
                                    }
                                    radio.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean canPin = cachingEnabled && radio.cachedFileExists(entry.fileName);
                                    if (canPin) {
                                        radio.audioCacheService.setFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // Stays false when the playlist or the cache service is missing.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result);
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does anything only while the service holds this list: shows the title when titleView has not
     * been looked up yet, shows the position or "0:00" when it is -1, schedules the one-second
     * ticks while playing, and syncs the play/pause buttons.
     */
    private void updateProgressUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // A null titleView marks a title not yet shown, which is why playTrack and onStop
                // null it to force a refresh here.
                if (titleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int position = audioService.getPosition();
                String current;
                if (position != -1) {
                    current = TimeFormatter.format(position);
                } else {
                    current = "0:00";
                }
                setCurrentTime(current);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps exactly one pending tick, so repeated
                        // calls do not multiply the once-a-second updates.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ringtoneSet =
                    "com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!ringtoneSet) {
                "com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Hands the given playlist to the service, taking over the service's current track when both lists match
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list equals our current one, the index search is skipped and
                // only the player state is copied; a service list for a different playlist makes
                // the method return without handing anything over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service index is trusted only when it points at the service's current
                    // item; otherwise the item is searched in the new list, first by item and then
                    // by uri, and -1 means not found; for example index 4 with the current item at
                    // row 6 of the new list gives 6.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem findItem = audioService.getCurrentItem();
                        if (findItem != null) {
                            serviceIndex = newPlaylist.indexOf(findItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(findItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An invalid index leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Copies the service's state so rows and controls reflect what is actually
                // playing.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached both after reconciliation and when the service has no list yet, so the new
            // list always becomes the service's.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the manager's replies: a loaded list is adopted and saved back, a failed load falls
     * back to expansion, an expanded list is adopted and the spinner hidden, and an ERROR with
     * ERROR_EXPANDING status also hides it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded =
                    "com.mivorio.dev542436.app514676.Radio252390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (loaded) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old list.
                boolean updateService =
                        audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle are read from the old list before it is replaced, with OFF
                // when there is none, and then applied to the loaded list so the user's choices
                // survive the swap.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist source = Radio252390_PlaylistManager.getSharedPlaylist();
                if (source != null) {
                    playlist = source;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconcile with the service first, then rebind the adapter, which may start a
                    // pending auto-play, then save the list back to its file.
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgressUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else {
                boolean notLoaded =
                        "com.mivorio.dev542436.app514676.Radio252390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
                // A missing or rejected saved file falls back to expanding from resources.
                if (notLoaded) {
                    refreshPlaylist();
                } else {
                    boolean expanded =
                            "com.mivorio.dev542436.app514676.Radio252390.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
                    // Same swap as a load but without savePlaylist, since the EXPAND request
                    // already asks the manager to save after expanding; the spinner is hidden even
                    // when the shared slot is empty.
                    if (expanded) {
                        boolean updateService =
                                audioService != null
                                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                        Playlist source = Radio252390_PlaylistManager.getSharedPlaylist();
                        if (source != null) {
                            playlist = source;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncWithServicePlaylist(playlist);
                            setupAdapter();
                            if (updateService) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                        }
                        hideRefreshAction();
                        return;
                    }
                    boolean saved =
                            "com.mivorio.dev542436.app514676.Radio252390.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
                    if (saved) {
                    } else {
                        boolean error =
                                "com.mivorio.dev542436.app514676.Radio252390.PlaylistManager.broadcast.ERROR".equals(action);
                        if (!error) {
                            return;
                        }
                        // STATUS names a PlaylistStatus constant; an unknown name makes valueOf
                        // throw, and only ERROR_EXPANDING changes the screen.
                        String status =
                                intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                        if (status != null) {
                            PlaylistStatus playlistStatus =
                                    PlaylistStatus.valueOf(status);
                            switch (playlistStatus) {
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
        }
    }

    private TextView titleView;
    /**
     * The last title shown, kept even when the view is missing so it can be saved and restored.
     */
    private String statusText;

    /**
     * Records the text first and looks the view up lazily, so a title set before the layout is
     * ready is still saved.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Ignores every broadcast unless the service holds this activity's list; each handled action
     * updates title, time, seek bar, buttons or blink.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean track;
            String text;
            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist) {
            } else {
                boolean stateChanged =
                        "com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action);
                if (stateChanged) {
                    String stateName =
                            intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                    // A missing or unknown STATE extra makes valueOf throw, so the service must
                    // send a PlaybackState name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    switch (playbackState) {
                        // Preparing shows the service's title and the pause button, stops the
                        // blink with the time visible, and resets progress to zero.
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // updateProgressUi restarts the one-second ticks for the new playback.
                            updateProgressUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Stopped resets progress and buttons, and clears the title unless it is
                        // null or already the no_track text; for example a title of "Song A"
                        // becomes empty.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            track = statusText == null;
                            if (track) {
                            } else {
                                track =
                                        statusText.equals(getString(R.string.no_track));
                                if (!track) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so row indicators match the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    boolean positionChanged =
                            "com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action);
                    // The seek bar is updated only when it has been looked up; the time text is
                    // always updated, with 0 as default position.
                    if (positionChanged) {
                        if (seekBar != null) {
                            int position =
                                    intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            String current = TimeFormatter.format(position);
                            setCurrentTime(current);
                        } else {
                            int position =
                                    intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                            final String current = TimeFormatter.format(position);
                            setCurrentTime(current);
                        }
                    } else {
                        boolean textChanged =
                                "com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
                        // Null or empty text becomes the no_track string; non-empty text while the
                        // service is stopped becomes empty unless the shown title is already
                        // no_track, so stopped, "Song A" shown and "Song B" received yields "",
                        // while no_track shown yields "Song B".
                        if (textChanged) {
                            text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                            boolean noText = (text == null || text.length() == 0);
                            if (noText) {
                                text = getString(R.string.no_track);
                            }
                            if (!noText) {
                                if (audioService != null) {
                                    AudioService.PlaybackState playbackState = audioService.getState();
                                    if (playbackState == AudioService.PlaybackState.Stopped) {
                                        if (statusText != null) {
                                            track = !statusText.equals(getString(R.string.no_track));
                                            if (track) {
                                                text = "";
                                            }
                                        }
                                    }
                                }
                            }
                            setTrackTitle(text);
                        } else {
                            boolean changed =
                                    "com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action);
                            if (changed) {
                            } else {
                                boolean isError =
                                        "com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action);
                                if (!isError) {
                                } else {
                                    // An error message replaces the title only when the extra is
                                    // present.
                                    text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                                    if (text != null) {
                                        setTrackTitle(text);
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
     * The view is looked up once; when it is missing the text is dropped.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing this activity's list; in every other case the
        // play button shows, so with both buttons present exactly one is visible.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a list matching ours, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each tick reads the service position, shows it (or "0:00" for -1) and reposts itself only
     * while playing, so the chain ends on its own after a pause or stop; it posts on the seek bar
     * when present, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created with the activity on the main thread, so runnables posted here touch dialogs and
     * views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String name = getEventName();
        String activity = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    // Stored before showDialog so onPrepareDialog for the progress dialog knows
                    // which row to fetch.
                    pendingItem = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // For groups 1 to 3 the same number is both the permission request code and the sound
            // type selector: with WRITE_SETTINGS granted the storage check follows, otherwise the
            // user is sent to settings and onActivityResult resumes with the saved pair.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetRingtone(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetRingtone(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetRingtone(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares the row's text built by buildNowPlayingText, with the app-name message when
            // it is empty; a missing row or playlist shows a toast instead.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildNowPlayingText(selected);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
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
                break;
            // Download-and-play: builds a PLAY intent for the service carrying track, player type,
            // playlist id, manager prefix, title and a PendingIntent that reloads the saved
            // playlist, then hands that as a PendingIntent to the cache service, bound or started
            // with DOWNLOAD.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252390_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio252390_PlaylistManager.createLoadIntent(this,
                                "Radio252390_playlist.json");
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            String category = getEventName();
                            String activity = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with auto-play off, through the bound cache service or a started
            // DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(selected.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; otherwise nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15: {
                playTrack(itemId);
                String category = getEventName();
                String activity = getActivityTitleForAnalytics();
                break;
            }
            // Pause, and stop below, act only when the row is the current track of the list the
            // service holds.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets the row's cached size to 0; when the row is the current track of the
            // service's list, playback stops first; the list is redrawn whenever a size was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(itemId), 0);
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
            // Deletes the row's cached file through the bound service or a started DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(selected.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class; every handled group returns true even when
                // its flag blocked the action.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int resId = v.getId();
        if (resId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                startService(intent);
                String category = getEventName();
                String activity = getActivityTitleForAnalytics();
            }
        } else {
            Intent intent;
            if (resId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else {
                if (resId == R.id.stop) {
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    boolean isPlayingThisPlaylist;
                    if (resId == R.id.prev) {
                        isPlayingThisPlaylist = isPlayingThisPlaylist();
                        if (isPlayingThisPlaylist) {
                            intent = new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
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
                    } else if (resId == R.id.next) {
                        isPlayingThisPlaylist = isPlayingThisPlaylist();
                        if (isPlayingThisPlaylist) {
                            intent = new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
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
                    } else if (resId == R.id.indicator_shuffle) {
                        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        } else {
                            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        }
                    } else if (resId == R.id.indicator_repeat) {
                        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, using OFF when
                        // there is no list; for example ONE_TRACK becomes ALL_TRACKS with its
                        // toast.
                        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                        switch (repeatMode) {
                            case OFF:
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                        getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                        getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The first call creates the adapter and later calls swap its list; then the saved scroll
     * position is restored and any pending auto-play runs, but only if the service is stopped or
     * paused on another list.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int itemLayoutId = R.layout.audio_list_row_radio252390;
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this, playlist, itemLayoutId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // The requested index is consumed even when playback was not started, for example when
            // the service is already paused on this list.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean playingThisPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
            }
            // Cleared only after both playlist and service were present, so a call before the
            // service connects leaves the request for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Moves the list cursor, takes the item at the same position from the adapter, and when both
     * item and service exist hands the list over and sends PLAY with the index; a missing adapter
     * or item plays nothing.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling titleView makes updateProgressUi show the new track's title.
            titleView = null;
            // When not bound, the same PLAY intent is used for binding, and onServiceConnected
            // then refreshes the controls.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    /**
     * The sound type code and row waiting for a permission; set when a sound action starts and
     * reset to -1 on cancel, denial or completion.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio252390_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID the inflated root keeps the id from its own layout.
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
        // Read only while still unset.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        boolean pendingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pendingInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent activityIntent = getIntent();
        // Read only on a fresh start, so recreation does not replay the launch request.
        if (activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // With the manager idle, expandable playlists are loaded from the saved file with a
        // maximum age of 86400000 ms, dropped to 0 when a track-info dialog was showing or being
        // fetched; the result arrives by broadcast.
        if (!Radio252390_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio252390_track_types,
                            R.array.Radio252390_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 86400000L;
                if (showingTrackInfo || pendingInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built straight from the four resource arrays and
                // shown at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252390/radio_playlist_45";
                expander =
                        expander.fromResources(this,
                                R.array.Radio252390_track_files,
                                R.array.Radio252390_track_titles,
                                R.array.Radio252390_track_descriptions,
                                R.array.Radio252390_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // With the manager busy, its reply arrives through the receiver registered in onStart;
            // a fresh start recomputes expandability and the spinner is restored while an
            // expansion runs.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio252390_track_types,
                                R.array.Radio252390_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio252390_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme use the toolbar theme's text colour.
        applyToolbarTheme(-1);
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no separate write-settings grant, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE returns
        // false.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareEnabled) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Without a menu item the request is remembered in progressWhenReady, so onCreateOptionsMenu
     * can show the spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears the remembered request, even when no item exists yet.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String titleText;
                        // An empty title shows the track_has_no_title text instead.
                        boolean showTitle =
                                (trackInfoTitle != null && trackInfoTitle.length() > 0);
                        if (showTitle) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        title.setText(titleText);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist =
                            (trackInfoArtist != null && trackInfoArtist.length() > 0);
                    if (hasArtist) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum =
                            (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                    if (hasAlbum) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = (trackInfoYear != null && trackInfoYear.length() > 0);
                    if (hasYear) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast =
                            (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                    if (hasShoutcast) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription =
                            (trackInfoDescription != null && trackInfoDescription.length() > 0);
                    if (hasDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after this pass has set the
                            // description text.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                                // The remaining lines only handle a missing description.
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose uri equals the last failed one is shown at once with empty
                // stats; any other live stream starts a StreamInfoTask2 fetch.
                if (item.type.isLiveStream()) {
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, StreamStats.empty());
                    } else {
                        pendingItem = item;
                        StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {
                            @Override
                            public void onStreamStats(StreamStats stats) {
                                // lastBadHtml is cleared on success, so the next request for that
                                // uri fetches again.
                                lastBadHtml = "";
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // lastBadHtml records the failing uri (ERROR_IO and ERROR_PARSE).
                                if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                    lastBadHtml = item.uri;
                                }
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio252390.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        StreamInfoTask2 liveTask = new StreamInfoTask2(listener);
                        pendingTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Non-live items have no stats: showTrackInfo shows the item's title
                            // and description with the file's tags.
                            showTrackInfo(item, info);
                        }
                    };
                    // Assets are opened from the playlist folder when one is set, for example
                    // folder "radio" and uri "a.mp3" give "radio/a.mp3"; other items are fetched
                    // by uri with StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = (folder + "/") + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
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
     * Clears the fetch state at once, then on the main thread removes the progress dialog, builds
     * the title and stats text, stores every field and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String desc = "";
                    // Only real stream stats produce the stats text: title T with song S gives T,
                    // two line separators, then S, followed by five lines of status, current and
                    // unique listeners, peak, maximum and bitrate.
                    if (info instanceof StreamStats && info != StreamStats.empty()) {
                        StreamStats stats = (StreamStats) info;
                        boolean hasTitle =
                                stats.getSongTitle().length() > 0;
                        String lineSeparator =
                                System.getProperty("line.separator");
                        if (hasTitle) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int statusResId;
                        if (stats.status != 0) {
                            // Any non-zero status counts as online.
                            statusResId = R.string.metadata_status_online;
                        } else {
                            statusResId = R.string.metadata_status_offline;
                        }
                        String status = getString(statusResId);
                        String current =
                                getString(R.string.metadata_current_listeners,
                                        stats.currentListeners,
                                        stats.uniqueListeners);
                        String peak =
                                getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        String max =
                                getString(R.string.metadata_max_listeners, stats.maxListeners);
                        String bitRate =
                                getString(R.string.metadata_bitrate, stats.bitrate);
                        desc = status + lineSeparator + current + lineSeparator + peak + lineSeparator + max + lineSeparator + bitRate;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = desc;
                    // Artist, album and year come from a file's tags; a stream has none, so those
                    // sections are hidden.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri and for the uri of the last failed fetch.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean processed;
        String category;
        Intent intent;
        if (itemId == R.id.share) {
            String text = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0) {
                    boolean noTrack =
                            trackTitle.equals(getString(R.string.no_track));
                    if (!noTrack) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    boolean stream = currentItem.isRemote();
                    if (stream) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        String uri = currentItem.uri;
                        text = text + uri;
                    }
                }
            } else if (playlist != null) {
                int currentIndex = playlist.getCurrentIndex();
                if (currentIndex != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            processed = true;
        } else if (itemId == R.id.repeat_mode_single) {
            processed = true;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                processed = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            processed = true;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                processed = false;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            processed = true;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                processed = false;
            }
        } else if (itemId == R.id.shuffle_mode_on) {
            // processed stays false, so the base class also receives shuffle selections after the
            // mode is set.
            processed = false;
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            processed = false;
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.goto_current_track) {
            processed = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.refresh) {
            processed = true;
            // Saves position and state before refreshPlaylist replaces the shared playlist.
            savePlaybackState();
            refreshPlaylist();
            category = getEventName();
            String activity = getActivityTitleForAnalytics();
        } else if (itemId == R.id.stop) {
            processed = true;
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else {
            processed = false;
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    /**
     * -1 picks the toolbar theme's text colour when the theme attribute exists, otherwise the
     * previous colour stays; the play, pause and stop icons and the title and time texts are then
     * tinted with themeColor.
     */
    private void applyToolbarTheme(int color) {
        int resId;
        if (color == -1) {
            resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        themeColorDark = themeColor;
        resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            themeColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView) findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titles = (TextView) findViewById(R.id.track_title);
        if (titles != null) {
            titles.setTextColor(themeColor);
        }
        titles = (TextView) findViewById(R.id.time_current);
        if (titles != null) {
            titles.setTextColor(themeColor);
        }
        playIcon = (ImageView) findViewById(R.id.stop);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static boolean isExternalStorageMounted() {
        // setRingtone refuses to start the service while external storage is not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener canceler) {
        // The same listener serves OK and Cancel and tells them apart by which; the cancel
        // listener covers back press and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(canceler).create().show();
    }

    /**
     * Stores the pending pair; if storage permission is missing, it shows a rationale dialog or
     * requests directly using the code as request code, otherwise maps code 1, 2 or 3 to ringtone,
     * notification or alarm and sets it, for example 2 gives TYPE_NOTIFICATION.
     */
    private void requestPermissionAndSetRingtone(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            boolean showMessage =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showMessage) {
                String message =
                        getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(Radio252390.this,
                                                        new String[]{
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                        },
                                                        pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener canceler =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(message, listener, canceler);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        },
                        requestCode);
            }
        } else {
            int type = RingtoneManager.TYPE_RINGTONE;
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(position, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(position, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(position, type);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need first; OK opens the system write-settings screen for this package with
     * REQUEST_PERMISSION_WRITE_SETTINGS, and any other answer clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        String message =
                getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manageWriteIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageWriteIntent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                                startActivityForResult(manageWriteIntent, REQUEST_PERMISSION_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener canceler =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(message, listener, canceler);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        int type = RingtoneManager.TYPE_RINGTONE;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingTrackIndex, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingTrackIndex, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingTrackIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks storage, playlist, index, live stream and, for ringtones only, a phone radio, showing
     * a toast for each failure; otherwise SetRingtoneService receives the item, folder and type,
     * and its reply arrives on the receiver registered in onStart.
     */
    private void setRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            String message;
            String typeName = ringtoneTypeName(type);
            message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeName = ringtoneTypeName(type);
                    String message =
                            getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    boolean hasPhoneRadio = hasPhoneRadio();
                    if (!hasPhoneRadio && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int resId = R.string.ringtone;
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Appends the album, artist and year that are present in parentheses, comma separated, and the
     * uri for remote items; title T with artist A and year Y gives "T (A, Y)", and with no title
     * the uri alone is used; the result is always wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title = title + artist;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else if (hasYear) {
                            title = title + year;
                        }
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    boolean hasTitle = (title.length() > 0);
                    if (hasTitle) {
                        title = title + " ";
                    }
                    String uri = item.uri;
                    title = title + uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Applies the mode to the service and our list, commits its name under REPEAT_MODE
     * synchronously, and shows a toast only for a non-empty message, which the menu path leaves
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        boolean hasMsg = (msg != null && msg.length() > 0);
        if (hasMsg) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on our list and on the service's list object, then persists its name under
     * PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        boolean hasMsg = (msg != null && msg.length() > 0);
        if (hasMsg) {
            showToast(msg);
        }
    }

    private void showToast(String message) {
        boolean showMessage = (message != null && message.length() > 0);
        if (showMessage) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A fixed preferences file for repeat and shuffle, separate from the activity preferences
        // that hold scroll and playback state.
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's player state name
     * and current index, in the activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences playbackPrefs = getPreferences(Context.MODE_PRIVATE);
            if (playbackPrefs != null) {
                SharedPreferences.Editor editor = playbackPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);

                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playerState;
                        editor.putString("playerState", state.name());
                        int playIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", playIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Takes the mode from our list first, then from the service, and defaults to SEQUENTIAL.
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

    private void restoreScrollPosition() {
        SharedPreferences playbackPrefs = getPreferences(Context.MODE_PRIVATE);
        if (playbackPrefs != null) {
            // Defaults to row 0 when nothing was saved.
            int listIndex = playbackPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Removing rather than dismissing makes the next showDialog create a
                            // new progress dialog.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog ids for showDialog, and the request code that onActivityResult matches after the
     * write-settings screen; 50 stays apart from the sound codes 1 to 3 used for permission
     * requests.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
}
