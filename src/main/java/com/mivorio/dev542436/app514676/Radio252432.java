/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with play, pause and stop controls, a track info dialog and context actions for sharing,
 * downloading and setting ringtones. The playlist is either built at once from resource arrays or
 * loaded and expanded by Radio252432_PlaylistManager, whose local broadcasts swap in the new
 * playlist, hand it to the service and refresh the adapter. Playback changes arrive as local
 * broadcasts from the service and update the title, the time text, the seek bar, the play and
 * pause buttons and the blinking of the time while paused. The playlist, audioService and
 * audioCacheService fields are shared by the lifecycle methods, the service connections, the
 * receivers and the background tasks. onStart binds the service and registers the receivers, and
 * onStop saves, unbinds and unregisters them again, so every callback that uses them runs between
 * the two.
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

public class Radio252432 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;

    /**
     * A single static checker serves every instance of this activity; isParentReachable passes it
     * this activity and a fixed key string.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and the service receiver compares it with the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;

    @Override
    public String[] getParentClassNamesArray() {
        // The names come from the activity_000_classes string array resource, so the list can
        // change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // invoked when the activity may be temporarily destroyed, save the instance state here
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a track info fetch is running. On recreation
        // onCreate treats its presence like an open info dialog, which makes the playlist load
        // request use a maximum age of 0 instead of one day.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing and its view exists.
        // Otherwise the key is absent and onCreate falls back to 0, so a reopened dialog starts at
        // the top.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // These flags restore the refresh spinner and whether the menu keeps its refresh item.
        // Without them a rotation during an expansion would lose the spinner until the next
        // broadcast.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only the default restore runs here; every field saved above is read back in onCreate
        // instead.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isDetailActivity() {
        // These overrides answer fixed configuration queries: this is not a detail screen, the
        // toolbar is on, the window colour is not handled here, and the analytics title and type
        // are constants.
        return false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252432_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /*
     * These variables are used when the track info dialog is active
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved on rotation, reapplied after
     * layout in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null only while the progress dialog is meant to
     * be up, and each success, error and cancel path sets it back to null.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, one of AssetInfoTask, StreamInfoTask or StreamInfoTask2, kept so that
     * onDestroy and a cancel of the progress dialog can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch ended in an IO or parse error. isNewBadHtml
     * compares against it so that the same uri is not fetched again; the empty statistics dialog
     * is shown instead. It is volatile so a write from a task callback is seen by other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager has to expand.
     * It decides whether onStop saves the playlist, whether onRestart reloads or re-expands it,
     * and whether the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * -1 means the app accent colour has not been read yet; onCreate reads it once, and it is
     * passed to AppInfo.getAppName for share texts.
     */
    int appAccentColor = -1;
    /**
     * When true, track 0 starts as soon as both the service and the playlist are ready. onCreate
     * sets it to false, and each path that acts on it clears it again.
     */
    private boolean autoPlayFirst;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /*
     * These fields access RecyclerView components
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Stores the index of the first fully visible row in this activity's private preferences,
     * along with the playlist's player state name and current track index when a playlist exists.
     * Nothing is saved before the layout manager exists. It runs from onPause and before a manual
     * refresh, so restoreScrollPosition can return to the same row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list or a row taller than the screen, and that is stored as 0
            // so the restore scrolls to the top.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     * updateAdapter calls it after every adapter change, so a reloaded or expanded playlist opens
     * at the same place.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * These two hold the request type and track index across the permission dialog and the system
     * settings screen; -1 means nothing is pending. Every outcome path resets both together.
     */
    private int pendingRequestCode = -1;
    private int pendingAction = -1;

    /**
     * Replaced in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /*
     * These controls display the title and time position of the current track.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /*
     * These controls are used when the player is stopped or paused
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /*
     * This control is used as the title bar background color
     */
    private int backgroundColor;

    /*
     * Toast used for status messages
     */
    private Toast toast = null;

    /**
     * Both keep this initial value until applyToolbarTheme runs. accentColor is always overwritten
     * there, but themeColor only when a colour is passed in or the toolbar theme attribute
     * resolves.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Task to synchronize the cache and playlist.
     * This task updates all of the playlist items using the cache service.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose fields the task reads; it must be set before execute, because
         * doInBackground dereferences it without a null check.
         */
        Radio252432 activity;

        /**
         * Cancellation is honoured through the isCancelled checks in both loops and in
         * onPostExecute, so nothing has to be undone here.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if (playlist != null && activity.audioCacheService != null) {

                // The two settings are read once per run, so every track in one pass is judged by
                // the same values.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // activeTrack is a real item only when the service holds this same playlist;
                    // otherwise AudioItem.empty() is used. Both uses of trackIsActive are combined
                    // with isActivePlaylist, so the placeholder never decides a state on its own.
                    boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeTrack = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // If we have an audio service, then we can interrogate it directly
                    // to find out what is playing
                    int numTracks = activity.playlist.size();
                    updated = false;
                    // isCancelled is checked before every track, so the cancel(true) in onStop
                    // ends the walk between two tracks rather than after the whole list.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {

                            String trackUri = track.uri;
                            boolean trackIsActive = track.isSameAs(activeTrack);

                            if (activity.audioCacheService.hasEntry(trackUri)) {
                                CacheItem item = activity.audioCacheService.getItem(trackUri);
                                // A cached flag is cleared when caching is off or the file has
                                // vanished. An entry marked DOWNLOADED but not flagged gets the
                                // flag when caching is on and the file exists, and is reset to
                                // NONE otherwise. For example, a DOWNLOADED entry whose file was
                                // deleted becomes NONE and sets updated to true.
                                if (item.cached) {
                                    if (!cacheEnabled || !activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setFlag(trackUri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                            activity.audioCacheService.setFlag(trackUri, true);
                                        } else {
                                            activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState curState = item.state;
                                // Queued tracks start downloading only when auto-download is on
                                // and the track is downloadable and not a live stream. A PLAYING
                                // or STREAMING entry that is not the service's active track is set
                                // to STOPPED, which clears an indicator left over from earlier
                                // playback.
                                if (downloadEnabled && curState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if (((curState == CacheItem.CacheState.PLAYING) || (curState == CacheItem.CacheState.STREAMING))
                                        && (!isActivePlaylist || !trackIsActive)) {
                                    activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The active track mirrors the service: STREAMING or PLAYING while
                            // playing and PAUSED while paused. A playing active track sets updated
                            // on every pass, so the list is redrawn each time. A stopped active
                            // track is left unchanged here.
                            if (isActivePlaylist && trackIsActive) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {

                    // With no service to ask, only the cached flag is reconciled, using the same
                    // rules as the branch above; play states are left alone.
                    int numTracks = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            if (activity.audioCacheService.hasEntry(trackUri)) {
                                CacheItem item = activity.audioCacheService.getItem(trackUri);
                                if (item.cached) {
                                    if (!cacheEnabled || !activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setFlag(trackUri, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setFlag(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            return updated;
        }


        @Override
        protected final void onPostExecute(final Object result) {
            // The Boolean from doInBackground is unboxed here. The list is redrawn only when the
            // task was not cancelled and an entry changed, and only if the RecyclerView and its
            // adapter exist.
            Boolean updateNeeded = (Boolean) result;
            if (!isCancelled() && updateNeeded) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Cancelled and cleared in onStop so it never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * AUDIO SERVICE CONNECTION
     * Interface for connecting to the audio service.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The service comes from the binder's serviceRef; audioService is null-checked before
            // each use below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // With a service available, the title, time and buttons are refreshed at once, and the
            // time starts blinking again if the service is paused on this playlist.
            updatePlaybackState();
            if (audioService != null && isCurrentPlaylistLoaded()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                // Make sure the service is using the correct playlist.
                // If the service has no usable playlist, give it ours.
                // If it has the same one, use the service's instance.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches ours replaces our instance, so the
                // screen and the service share one current index and state. A non-empty playlist
                // that differs is left playing. A null or empty one is given ours. The value 3 is
                // the player type this activity uses in every service call.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // recyclerView is not null-checked here; onCreate assigns it before
                        // onStart can bind the service.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over autoPlayFirst. For
                // example, AutoPlayTrack=2 starts track 2 and resets both flags, so a later
                // reconnection does not start it again. Autoplay waits here only while a playlist
                // exists; otherwise updateAdapter handles it once the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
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
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * CACHE SERVICE CONNECTION
     * Interface for connecting to the cache service.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file name is preloaded first and the service is then switched to
            // the file named for this activity.
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252432_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheLoader is dropped together with the cache connection.
            cacheLoader = null;
        }
    };

    /*
     * Request codes used when asking for permission to set the ringtone, notification or alarm sound.
     */
    static final private int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    static final private int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    static final private int REQUEST_WRITE_STORAGE_ALARM = 3;
    static final private int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ringtone, notification and alarm default to false, so the context menu omits those entries
     * and onContextItemSelected ignores them; sharing defaults to true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;

    /*
     * This field determines if the Share option is available in the options menu.
     * If this field is false, then the menu item is deleted at run time.
     */
    private boolean shareVisible = true;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252432_activity_title);

        // Inflate the player controls
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.radio_controls);
            v.setInflatedId(View.NO_ID);
            View newView = v.inflate();
            if (newView == null) {
                v.setVisibility(View.GONE);
            }
        }

        // Connect the Play and Pause buttons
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

        // Connect the Stop button
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is used without a null check.
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, which
        // lets it skip layout requests.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appAccentColor == -1) {
            appAccentColor = AppInfo.getAccentColor(this);
        }
        boolean restoringTrackInfo = false;
        // A saved bundle means recreation. restoringTrackInfo becomes true when the info dialog
        // was open or a fetch was pending, and it lowers the load age further down.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The GUI is set up in onPrepareDialog

            this.statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes straight back into the title view, so the title survives
            // a rotation before the service sends anything.
            if (this.statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // See if we are being asked to auto-play a track
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start; on recreation the bundle is non-null,
        // so a rotation does not restart the requested track. It is -1 when the extra is absent.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Build a new playlist from the resources or load the expandable one,
        // unless the manager already holds it
        if (!Radio252432_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio252432_track_types, R.array.Radio252432_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;
                // For example, a fresh launch asks for a playlist at most DAY_IN_MILLIS old, while
                // a rotation with the info dialog open or a fetch pending passes 0.
                long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistIfStale(maxAgeMillis);
            } else {

                // The playlist is built from four parallel resource arrays of files, titles,
                // descriptions and types. On a new instance playlist is still null and the service
                // is not bound until onStart, so getPlaylistMode yields SEQUENTIAL here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252432/radio_playlist_71";
                expander = expander.fromResources(this, R.array.Radio252432_track_files,
                        R.array.Radio252432_track_titles, R.array.Radio252432_track_descriptions,
                        R.array.Radio252432_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                // updateAdapter attaches the list. No autoplay happens yet because audioService is
                // still null; that waits for onServiceConnected.
                updateAdapter();
            }
        } else {

            // On a fresh start the flags are computed from the resources; on recreation the values
            // restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio252432_track_types, R.array.Radio252432_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the playlist is being expanded in the manager, show the progress indicator
            if (Radio252432_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Remember the screen orientation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int toolbarColor) {

        // A background of -1 is ignored and the controls keep their colour. Any other value is
        // stored and painted behind the music_controls layout. toolbarColor is always forwarded,
        // and -1 there means the theme default.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.backgroundColor);
            }
        }

        applyToolbarTheme(toolbarColor);
    }

    /**
     * Decides the control colour and accent colour and paints the play, pause and stop icons and
     * the title and time texts. For example, -1 with a resolvable toolbar theme uses that theme's
     * text colour, while a value such as a swatch colour is used as given.
     */
    private void applyToolbarTheme(int themeColor) {

        // -1 means the color is taken from the toolbar theme
        if (themeColor == -1) {

            int textTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (textTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textTheme));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        // accentColor starts as the control colour and is given to getAccentColor as the fallback
        // when the theme supplies no accent.
        this.accentColor = this.themeColor;
        int accentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentTheme != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentTheme), this.themeColor);
        }

        // The controls are looked up by id on each call, so this works whether or not the button
        // fields have been set.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN replaces the icon's colours with the theme colour while keeping its alpha, so
            // the icon shape stays intact.
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.themeColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /*
     * TIMER FUNCTIONS
     */
    private final Handler handler = new Handler();

    // Toggles the visibility of the time text while blinking
    private boolean blinkOn = false;
    /**
     * Each run flips the time text between visible and invisible: with blinkOn false it hides the
     * text and sets blinkOn to true, and the next run shows it again. startBlinking and
     * stopBlinking start and stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Shows the service's position in the seek bar and the time text, and posts itself again after
     * 1000 ms while the service is playing. Once playback stops it simply does not reschedule.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    // Read the current track position and pass it to the seekbar and the text view.
                    int pos = audioService.getPosition();
                    // -1 means the service has no position; the time then reads 0:00, and
                    // setProgress clamps -1 to the bar's minimum.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Post again while playing
                    if (audioService.isPlaying()) {
                        // It reposts on whichever control exists. onStop and updatePlaybackState
                        // remove pending runs through currentTimeView.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // Post again while playing
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }

            }
        }
    };

    // Most recent display rotation
    private int lastRotation = -1;

    // Track index to start playing once the service is available
    private int autoPlayTrack = -1;

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays, to save it
     * to Radio252432_playlist.json afterwards, and shows the progress spinner.
     * PlaylistManagerReceiver hides the spinner again on PLAYLIST_EXPANDED and on an ERROR
     * carrying ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.mivorio.dev542436.app514676.Radio252432.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio252432_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252432/radio_playlist_71";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The named but unfilled playlist is put into the manager before startService, so it is
        // already there when the service handles the intent.
        Radio252432_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra(
                "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252432_track_files
        );
        expandIntent.putExtra(
                "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252432_track_titles
        );
        expandIntent.putExtra(
                "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252432_track_descriptions
        );
        expandIntent.putExtra(
                "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252432_track_types
        );
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252432_playlist.json");
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshButton();
    }

    /*
     * This method sets the adapter to the current playlist.
     */
    private void updateAdapter() {

        // If the layout does not have a list view, then do nothing here.
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio252432);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Set the list view's scroll position to the position saved in this activity.
        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {

                    // Start the requested track unless the service is already busy with this playlist
                    final int index = autoPlayTrack;
                    boolean haveData = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !haveData)) {
                        playTrack(index);
                    }
                    autoPlayTrack = -1;
                } else {
                    // Neither autoplay is requested, so there is nothing left to do.
                    if (!autoPlayFirst) {
                        return;
                    }

                    // Autoplay the first item if the flag is set.
                    boolean haveData = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !haveData)) {
                        playTrack(0);
                    }
                }
                autoPlayFirst = false;
            }
        }

    }

    /**
     * Replaced by the service's instance in onServiceConnected and by the manager's instance in
     * PlaylistManagerReceiver, so other code must not keep an old reference.
     */
    private Playlist playlist;

    /**
     * Set when the service connects and cleared only in onDestroy, so it can outlive an unbind in
     * onStop.
     */
    private AudioService audioService;

    /**
     * The preference file name is a fixed string, not tied to this class; setRepeatMode and
     * setPlaylistMode write their modes into it.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode of this playlist, then of the service, and SEQUENTIAL without either.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // mode starts null, so the branch always runs. The playlist's mode wins, then the
        // service's, then SEQUENTIAL; for example, no playlist and a bound service in SHUFFLE
        // yield SHUFFLE.
        Playlist.ShuffleMode mode = null;

        // Get the sort order from the current playlist.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * True only when both exist and the service holds this same playlist. Most UI updates depend
     * on it, so playback of another screen's playlist does not change this one.
     */
    private boolean isCurrentPlaylistLoaded() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the text for sharing and wraps it in the listening_to string. A title gets artist,
     * album and year in parentheses, whichever are present; remote items add a space and their
     * uri. For example, title Morning with artist A and year 1999 gives Morning (A, 1999). With no
     * title the uri alone is used. The result always goes through listening_to.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {

            String title = audioItem.title;
            if (title == null || title.length() <= 0) {

                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            } else {

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;

                        if (haveAlbum) {
                            title += ", " + album;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }

                    } else {
                        if (haveAlbum) {
                            title += album;

                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                text = title;
            }
        }

        return getString(R.string.listening_to, text);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService
            // and unregistered in onStop.
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /*
     * SERVICE BROADCAST RECEIVER
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback leaves this UI unchanged.
            if (!isCurrentPlaylistLoaded()) {
                return;
            }
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact name of a PlaybackState constant; any other text throws
                // IllegalArgumentException, and a missing extra throws NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // While preparing, the title comes from the service, the pause button shows,
                    // blinking stops, and the seek bar and clock go back to zero.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the progress is reset, the play button shows, and the title is
                    // blanked unless it already reads no_track, so that message stays visible.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Clear the title unless it already says there is no track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:

                        // Start the clock
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so the row indicators follow
                // playback.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0, so a broadcast without it resets the display.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent
                            .getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent
                        .getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Otherwise, while the service is stopped and the
                // title is not already no_track, the text is blanked. For example, stopped with
                // title Song and incoming text Song shows an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                String errorText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");

                // Put an error message in the UI
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }

        }
    }

    // Broadcast receiver for AudioService
    private AudioServiceReceiver audioServiceReceiver;

    // Broadcast receiver for PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // handToService is computed before playlist is replaced below. It therefore tells
                // whether the service held no playlist or the one this screen had before the load.
                // Computed after the assignment, it would test the new playlist instead.
                boolean handToService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService
                        .getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist keeps the current repeat mode (OFF without a list) and gets
                // the shuffle mode from getPlaylistMode, whatever it was saved with.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands over its loaded playlist through a static getter; null leaves
                // the screen's playlist unchanged.
                Playlist newPlaylist = Radio252432_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first carries over the service's current track and player state into
                    // the new playlist. The adapter, the saved file and the service then all
                    // receive the same instance.
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    savePlaylist();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // State is refreshed after the handover, so the buttons and clock reflect the
                    // playlist that was just loaded, and a paused service starts blinking again.
                    updatePlaybackState();

                    if (audioService != null && isCurrentPlaylistLoaded()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev542436.app514676.Radio252432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The playlist could not be loaded, so it has to be expanded.
                expandPlaylist();

            } else if ("com.mivorio.dev542436.app514676.Radio252432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED, except that the playlist is not saved here and
                // playback state is not refreshed. The expand request already asked the manager to
                // save the result, and the spinner is hidden whether or not a playlist arrived.
                boolean handToService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService
                        .getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio252432_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hide the "in progress" spinner and restore the refresh button
                hideRefreshButton();

            } else if ("com.mivorio.dev542436.app514676.Radio252432.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Note: We don't do anything here.

            } else if ("com.mivorio.dev542436.app514676.Radio252432.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf requires the exact name of a PlaylistStatus constant. Only
                    // ERROR_EXPANDING acts, by hiding the spinner that expandPlaylist showed.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    // Broadcast receiver for PlaylistManager
    private PlaylistManagerReceiver playlistManagerReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set back to null when the cache service disconnects.
     */
    private TrackInfoLoader cacheLoader;

    /*
     * Hands the loaded playlist to the audio service, keeping the current track
     * when the service is already playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the new playlist to the service while keeping the service's current track. A
        // service on a different playlist keeps it and nothing is handed over. Callers assign
        // this.playlist first, so the equals test compares the service's instance with the new
        // one. The index is found by item and then by uri: if track B moved from index 3 to index
        // 4 in the new list, index 4 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the index of the track the service is playing
                    int curIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item being
                    // played; otherwise the item is searched for in the new playlist.
                    if (curIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(curIndex), audioService.getCurrentItem())) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            curIndex = newPlaylist.indexOf(audioItem);
                            if (curIndex == -1) {
                                curIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            curIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(curIndex)) {
                        newPlaylist.setCurrentIndex(curIndex);
                    }
                }
                // The new playlist takes on the service's playback state, so the adapter shows
                // playing or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False for a missing name or an unbound cache service; otherwise it checks that the file
     * exists at the service's cache path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // The text is forced visible because the blinker may have stopped while it was hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again when the field was cleared by onStop; the time text resets
     * to 0:00 even without a bar.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Handles click events on list items
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position >= 0) {

            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the row position as its item id and the action as its group, so
     * onContextItemSelected reads the group for the action and the id for the track. For example,
     * long-pressing row 4 adds Share with group 4 and id 4. An invalid position adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                // The ringtone entry appears only on devices with telephony.
                if (hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The row and player state are saved every time the screen loses focus, so they survive
        // even if the process ends.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded before the base class prepares the retained object during a configuration
        // change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        // Binds to the audio service with the START action and player type 3, and BIND_AUTO_CREATE
        // creates the service if it is not running. The receivers are created only when null;
        // onStop sets them back to null, so each start registers them again.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252432.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252432.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252432.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The last service reference from an earlier start is still held, so the UI refreshes at
        // once; on a first start this does nothing until onServiceConnected.
        updatePlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is saving or expanding it
        // already.
        if (playlistExpandable && !Radio252432_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        stopBlinking();
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(positionUpdater);
        }
        // Clearing trackTitleView makes the next updatePlaybackState fetch the title from the
        // service again, because it only sets the title when this field is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist, an EXPANDED status runs a new expansion and SAVED reloads
        // the file with a one-day maximum age; other statuses change nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252432_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the service reference dropped before the base teardown,
        // so late callbacks find nothing to act on.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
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
                if (isCurrentPlaylistLoaded()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistLoaded()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // getPlaylistMode reports.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on tablets
     * without a phone, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /*
     * CREATE OPTIONS MENU
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon when shown, and removed from the
        // menu otherwise.
        if (shareVisible) {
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

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started now from startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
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
     * The mode goes to the service, the playlist and the REPEAT_MODE preference as its enum name.
     * A null or empty text, as passed from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The mode is set on both our playlist and the service's instance, because they may be
     * separate objects, and is stored as PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // Set the new ShuffleMode on the service's Playlist instance as well
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /*
     * Context menu groups
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_CONTEXT_MENU_SHARE = 4;
    private static final int MENU_GROUP_GET_TRACK_INFO = 6;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the selected item
        int itemId = item.getItemId();
        // Items without an id are left to the base activity.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();
            switch (groupId) {

                // Only the item is stored and the progress dialog opened; the fetch itself starts
                // in onPrepareDialog.
                case MENU_GROUP_GET_TRACK_INFO:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }

                    break;

                case MENU_GROUP_RINGTONE:
                    // With write-settings access the storage permission step follows directly.
                    // Otherwise the settings screen comes first, and onActivityResult resumes the
                    // same action with the stored type and index.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_STORAGE_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, itemId);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_STORAGE_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, itemId);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_STORAGE_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, itemId);
                        }
                    }
                    break;

                case MENU_GROUP_CONTEXT_MENU_SHARE:
                    // If the share option is allowed, then build a share intent and show it.
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String displayTitle = getNowPlayingText(audioItem);
                                if (displayTitle.length() == 0) {
                                    displayTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, displayTitle);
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

                // Downloads the track and plays it afterwards. The play intent carries the index,
                // the playlist id, the manager prefix and the title, plus a PendingIntent that
                // lets the service load the playlist file. It is wrapped in a PendingIntent given
                // to the cache service directly or through a DOWNLOAD intent.
                case 11:
                    // Download the track and play it when the download is done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // Each PendingIntent gets its own code from RequestCodes.next.
                            // PendingIntents that match in action, component and request code are
                            // otherwise merged, and with flags 0 the older extras would be kept.
                            int requestCode = RequestCodes.next();
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
                            }

                            String playlistManagerPrefix = Radio252432_PlaylistManager.getPrefix();
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", trackTitle);
                            }

                            // Lets the service load the playlist if it does not have it
                            Intent loadPlaylistIntent = Radio252432_PlaylistManager.buildLoadIntent(
                                    this, "Radio252432_playlist.json");

                            PendingIntent loadIntent = PendingIntent.getService(
                                    this, RequestCodes.next(), loadPlaylistIntent, 0);

                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {

                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {

                                    Intent intent = new Intent(
                                            "com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download the track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Without a bound cache service the download is requested through an
                            // intent with autoplay off; with one, the service is called directly.
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel the download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause the current track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    // Stop the current track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        // For the current track, playback stops and the cache size is reset to 0.
                        // For any other track only the size is reset, which needs the cache
                        // service. The list is redrawn only when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(itemId), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: {
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {

                            // Deleting goes through a DELETE intent when the cache service is not
                            // bound, and directly otherwise.
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.delete(audioItem.uri);
                            }

                        }
                    }
                    break;
                }

                default:
                    // Unknown groups go to the base activity; every handled group returns true.
                    return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so the saved instance state keeps
        // the newest title.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Selects the track in the playlist first, so the selection moves even without a service.
     * Playback starts only when the adapter has an item at that index and the service reference
     * exists. The service gets the playlist, autoplay off and a play intent with the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Force the title to be refreshed from the service
                trackTitleView = null;

                // After onServiceDisconnected the reference remains but the binding is gone, so
                // the play intent is used to bind again.
                if (!serviceBound) {

                    // Attempt to bind to the service
                    serviceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {

                    updatePlaybackState();

                }
            }
        }
    }

    /**
     * Runs only while the service plays this playlist. The title is fetched only when
     * trackTitleView is null. The time shows the service position, or 0:00 for -1 or no current
     * track. While playing, positionUpdater is removed and reposted, so at most one update loop
     * runs.
     */
    private void updatePlaybackState() {

        if (audioService != null && isCurrentPlaylistLoaded()) {

            if (audioService.hasCurrentTrack()) {

                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }

                int pos = audioService.getPosition();
                String timeString = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                setCurrentTimeText(timeString);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(positionUpdater);
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }

            } else {
                setCurrentTimeText("0:00");
            }

            // Update the Play and Pause buttons
            updatePlayPauseButtons(audioService.isPlaying());

        }
    }

    /**
     * Write-settings access is a special permission from API 23 on; older versions always report
     * true.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * Remembers the type and track index, then asks the user for leave to modify system settings.
     * OK opens the system screen for this package, and onActivityResult continues from there.
     * Cancel, back or any other button clears the pending action.
     */
    private void requestWriteSettingsPermission(int type, final int index) {

        // Set the pending action data
        pendingRequestCode = type;
        pendingAction = index;

        // Display a dialog to get permission to modify system settings
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {

                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:

                        String packageName = "com.mivorio.dev542436.app514676";
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:" + packageName));
                        startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS_PERMISSION);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:

                        pendingRequestCode = -1;
                        pendingAction = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingAction = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingAction = -1;
            }
        };

        showConfirmDialog(message, callback, cancelCallback);
    }

    /**
     * Back from the system settings screen, a pending action moves on to the storage step if
     * access was granted; otherwise it is dropped. Other request codes go only to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:

                // We're back from the settings screen, so see if we can now save as a ringtone.
                boolean allowed = canWriteSettings();
                if (allowed) {
                    if (pendingRequestCode != -1 && pendingAction != -1) {

                        // Re-run the action
                        requestStoragePermission(pendingRequestCode, pendingAction);
                    }
                } else {
                    // Still not allowed, so cancel the pending operation
                    pendingRequestCode = -1;
                    pendingAction = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * grantResults is empty when the permission request was interrupted, so the length is checked
     * before the first entry. The pending action is cleared after every result, including codes
     * handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingAction, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingAction = -1;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or missing storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order external storage, a playlist, a valid index, a non-live item, and telephony
     * for the ringtone type, showing a toast at the first failure. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String errorString = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index))
                audioItem = playlist.getItem(index);
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                if (audioItem.type.isLiveStream()) {
                    String errorString = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                } else {

                    // If there's no telephony, then we can't set a ringtone
                    boolean hasTelephony = hasTelephony();
                    if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            }
        }

    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Stores the pending action first. When storage permission is already held, the sound is set
     * at once and the pending fields are cleared. Otherwise the system prompt is requested with
     * the type as its request code, after a rationale dialog when the platform asks for one, so
     * onRequestPermissionsResult finds the matching case.
     */
    private void requestStoragePermission(int type, final int index) {
        pendingRequestCode = type;
        pendingAction = index;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted. Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation; the request is made when the user agrees.
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {

                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio252432.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingAction = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingAction = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingAction = -1;
                    }
                };

                showConfirmDialog(message, callback, cancelCallback);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {

            // Permission is already granted, so do it here
            switch (type) {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingAction = -1;
        }
    }

    /*
     * This method shows the confirm dialog
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {

        // Both buttons share one listener, which tells them apart by whichButton; the cancel
        // listener covers back and outside taps.
        final android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelCallback);

        final Dialog dialog = builder.create();
        dialog.show();
    }

    /*
     * This method displays a toast.
     * It is reused so that only one toast appears on the screen.
     */
    private void showToast(String text) {
        // One toast is reused, so quick toggles replace its text instead of queueing a new toast
        // for each.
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
     * The playlist is placed in the manager before startService, so the save sees the current
     * instance. The PLAYLIST_SAVED broadcast is not acted on.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.mivorio.dev542436.app514676.Radio252432.PlaylistManager.action.SAVE",
                null, this, Radio252432_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252432_playlist.json");

        Radio252432_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Expands the refresh item's action view to show the spinner. Before the menu exists,
     * startProgressWhenReady becomes true and onCreateOptionsMenu starts the spinner later. Once
     * the spinner is running the flag is false.
     */
    private void showRefreshButton() {

        // Show the "in progress" spinner.
        // If the menu hasn't been set up yet, note that the UI needs to be updated later.
        boolean doSpinner = refreshMenuItem != null;
        if (doSpinner) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = !doSpinner;
    }

    /**
     * Collapses the spinner if the menu exists and always clears the pending request, so a later
     * menu creation does not restart it.
     */
    private void hideRefreshButton() {

        // Hide the "in progress" spinner and restore the refresh button
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        boolean handled = true;
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;
        switch (item.getItemId()) {

            case R.id.share:

                // Get the text for the track that's playing
                String subject = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    // Use the currently selected track
                    subject = getNowPlayingText(playlist.getCurrentItem());
                }

                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);

                startActivity(shareIntent);
                break;

            case R.id.stop:
                // Stop playing the current track.
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The pause button shows only when the argument is true and the service holds this playlist;
     * otherwise play shows. For example, the service playing another screen's list still shows
     * play here.
     */
    void updatePlayPauseButtons(boolean playVisibility) {

        boolean playing = playVisibility && this.isCurrentPlaylistLoaded();

        // Update the Play button visibility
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

        // Update the Pause button visibility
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
     * Lower-cases the type string and appends _event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the PlaylistManager to load the saved playlist if it is not older than the given age
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {

        final Intent loadIntent = new Intent("com.mivorio.dev542436.app514676.Radio252432.PlaylistManager.action.LOAD",
                null, this, Radio252432_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252432_playlist.json");
        loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The info view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset. OK or cancel clears showingTrackInfo. Cancelling the progress dialog
     * stops a running task and removes the dialog so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:

                if (showingTrackInfo && trackInfoView != null) {

                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, statistics and description each show their heading,
                    // divider and text only when the value is non-empty, and hide all three
                    // otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Scrolling is posted so it runs after the new text is laid out;
                                // before layout there is no content height to scroll into.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                            }

                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case GETTING_TRACK_INFO_DIALOG:

                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;

                    // Live streams fetch statistics with StreamInfoTask2 unless their uri was the
                    // last one to fail. A uri that failed before gets the dialog with empty
                    // statistics at once.
                    if (item.type.isLiveStream()) {

                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;

                            StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {

                                @Override
                                public void onStreamStats(StreamStats stats) {
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Only IO and parse errors mark the uri as bad; any other
                                    // error just closes the progress dialog with a toast.
                                    if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                        lastBadHtml = uri;
                                    }
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    Toast.makeText(Radio252432.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            };

                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamStats.empty());
                        }
                    } else {

                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // The listener may be called off the main thread, so dialog
                                // changes are posted through the activity's handler.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);

                                            // The fetched title is used only when non-empty;
                                            // otherwise the item's own title appears. Missing info
                                            // leaves year, album and artist empty.
                                            trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;

                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {

                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            // Load track info from the assets
                            try {
                                String fileName = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // For example, folder audio and uri a.mp3 open audio/a.mp3 from
                                // the assets, while a null or empty folder opens a.mp3.
                                String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {

                    // With nothing pending, as after a restore whose fetch had already ended, the
                    // progress dialog is closed again.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }

                break;
        }

    }

    /*
     * Fills the track info fields from the item and the stream statistics.
     */
    private void setTrackInfo(AudioItem audioItem, StreamStats stats) {
        // StreamStats.empty() is compared by reference, so only that exact instance counts as no
        // statistics. With statistics the stream's song title follows the item title after a blank
        // line, and five lines give status, listeners, peak, maximum and bitrate. Artist, album
        // and year are always cleared.
        String shoutcastInfo;
        if (stats != null && stats != StreamStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + stats.getSongTitle()
                    : audioItem.title;
            shoutcastInfo = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                    + lineSeparator + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                    + lineSeparator + getString(R.string.metadata_max_listeners, stats.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Closes the progress dialog and displays the track info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamStats stats) {
        // The task and pending item are cleared at once, and the dialog swap is posted to the main
        // thread, where the progress dialog closes before the info dialog opens.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    setTrackInfo(audioItem, stats);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Dialog ids passed to showDialog and removeDialog; showingTrackInfo is true while the info
     * dialog is meant to be visible and is saved across recreation.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    boolean showingTrackInfo;

    /**
     * Checks whether the given HTML differs from the last bad one.
     *
     * @param html A String representing the HTML from the AudioItem.
     * @return True if the HTML is not null and differs from the last bad one.
     */
    private boolean isNewBadHtml(String html) {
        // Callers pass an item uri. It is true for any non-null value that differs from
        // lastBadHtml, so while lastBadHtml is null every non-null uri counts as new.
        return html != null && !html.equals(lastBadHtml);
    }
}
