/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService through intents for
 * play, pause, stop, next and previous, updating its controls from local broadcasts. The list is
 * built from resource arrays in onCreate or, when Playlist.isExpandable says so, loaded, expanded
 * and saved as JSON by Radio252352_PlaylistManager, which returns lists through a static slot and
 * PlaylistManagerReceiver. onStart binds the service and registers three local receivers; onStop
 * saves, unbinds and unregisters them, so the two must stay balanced. Track info is fetched by
 * background tasks whose callbacks fill the trackInfo fields that managed dialogs read.
 */
package com.mivorio.dev542436.app514676;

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
import android.os.Looper;
import android.provider.Settings;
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
import android.widget.AdapterView;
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
 * Acts as click listener for the playback buttons and as the row-click and context-menu listener
 * that refreshTrackList passes to PlaylistAdapter, so row taps land in onItemClick and long-press
 * menus in onCreateItemContextMenu. Many fields are declared further down, next to the methods
 * that use them.
 */
public class Radio252352 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the legacy managed dialogs. showDialog builds a dialog once through onCreateDialog
     * and runs onPrepareDialog on every show, and removeDialog discards it so the next show builds
     * it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * waiting ringtone, notification or alarm request.
     */
    private static final int REQUEST_CODE_WRITE_SETTING = 50;
    /**
     * These three values are both permission request codes and the stored kind of sound in
     * pendingPermissionRequest, so onRequestPermissionsResult and applyRingtoneWithPermission can
     * map a result back to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int REQUEST_WRITE_FILES_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_WRITE_FILES_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_FILES_PERMISSION_ALARM = 3;
    /**
     * Context menu group ids. onContextItemSelected picks the action by group, while each entry's
     * item id carries the list position the menu was opened on. onCreateItemContextMenu adds
     * entries only for the track info, ringtone, notification, alarm and share groups.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int MAKE_AVAILABLE_OFFLINE_MENU_GROUP = 12;
    private static final int STOP_DOWNLOADING_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int PLAY_AGAIN_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int RESET_MENU_GROUP = 18;
    private static final int DELETE_OFFLINE_MENU_GROUP = 19;
    /**
     * Intent extra holding a track index to start playing. onCreate reads it only when there is no
     * saved state, so a rotation does not start the track again.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Player service taken from the binder in onServiceConnected. It stays null until the
     * connection arrives and is cleared in onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private AudioCacheService audioCacheService;
    /**
     * Kind of sound and list row waiting on a permission grant, -1 when nothing waits. Both are
     * set before any prompt is shown and cleared on every outcome, grant or not.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type preference, read again on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    private static boolean enabled = true;
    private int textColor = 0xDFFFFFFF;
    private int accentTextColor = 0xDFFFFFFF;
    /**
     * serviceBound is true from onServiceConnected until the unbind in onStop. serviceBinding is
     * set when bindService is called, and together the two flags keep onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SeekBar seekBar;
    /**
     * The ringtone, notification and alarm entries are added to the context menu only when these
     * flags are true, and onContextItemSelected checks them again before acting. Share starts
     * enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Visibility the blinker applies to the elapsed-time text on its next tick.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created with the activity on the main thread, so runnables posted here touch dialogs and
     * views on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index to play once both the playlist and the service are ready. onServiceConnected or
     * refreshTrackList, whichever first has both in place, consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleText;
    /**
     * Last text given to setTrackTitle. It is saved with the instance state and compared with the
     * no-track string by the state and now-playing broadcasts.
     */
    private String statusText;
    /**
     * Contents of the track info dialog, filled by TrackInfoCallback or showTrackInfo and read by
     * onPrepareDialog. They are saved across recreation so an open dialog can be rebuilt with the
     * same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched, and the task fetching it. pendingItem is saved with
     * the instance state; both are cleared when the fetch ends, fails or is cancelled, or the
     * activity is destroyed.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingItemTask;
    /**
     * Compared by isUrlChanged from callbacks that may run off the main thread, hence volatile. It
     * is saved and restored with the instance state.
     */
    private volatile String lastBadUrl;
    private static MivorioActivity.ParentChecker parentChecker;
    /**
     * True when the playlist comes from the playlist manager service rather than straight from
     * resources; onStop and onRestart act on the list only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Cache sync task, cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;
    private boolean cacheBound;

    //*****************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver in this class is registered on this local manager, so only broadcasts
        // sent inside the app process reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252352_activity_title);

        // The controls layout is placed into the stub at runtime. View.NO_ID keeps the id declared
        // on the inflated root instead of replacing it, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Install playback controls callbacks.
        if (playButton == null) {
            // The buttons are kept in fields that updateControls also fills on demand, so
            // whichever runs first does the lookup. Clicks go to this activity, which routes them
            // by view id in onClick.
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

        // setHasFixedSize tells the RecyclerView that adapter changes never change its own size,
        // so it can skip a full layout pass when items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent colour as not read yet.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // wasShowing becomes true when a track info fetch was running at save time, since
        // pendingItem is written to the bundle only while it is non-null.
        boolean wasShowing = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(BUNDLE_LAST_BAD_URL);
            pendingItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            wasShowing = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_POSITION, 0);

            // Puts the saved title text back into the controls before any service state arrives.
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        // Read only on a fresh start; after recreation the extra would otherwise start the same
        // auto-play again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // resumeAutoPlay is cleared before any path that reaches refreshTrackList or the service
        // connection, so from here only autoPlayTrack can start a track.
        resumeAutoPlay = false;
        // With the playlist manager idle, the list source is chosen now. An expandable list is
        // loaded from the manager's JSON file with a max age of 0 ms if track info was showing or
        // being fetched, otherwise 24*60*60*1000 = 86,400,000 ms, one day. The result arrives
        // later through PlaylistManagerReceiver.
        if (!Radio252352_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252352_track_types, R.array.Radio252352_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || wasShowing ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A non-expandable list is built at once from the four resource arrays. On this
                // new instance playlist and audioService are both still null, so getShuffleMode
                // yields SEQUENTIAL; repeat always starts OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252352/radio_playlist_13";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio252352_track_files,
                        R.array.Radio252352_track_titles, R.array.Radio252352_track_descriptions,
                        R.array.Radio252352_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // The manager is busy loading or expanding. On a fresh start the expandable flag is
            // worked out again, while after recreation the restored flags are kept. During an
            // expansion the refresh spinner is requested; if the menu does not exist yet,
            // showRefreshAction leaves refreshPending set for onCreateOptionsMenu.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252352_track_types, R.array.Radio252352_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio252352_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // On connection the controls are synced first, then the playlists are reconciled. If the
        // service holds a non-empty list that isSamePlaylist with ours, the activity adopts the
        // service's object so both share the current index and state. If the service holds none or
        // an empty one, ours is handed over. A different non-empty list stays in the service
        // unless an auto-play below starts a track.
        playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                serviceBound = true;
                syncPlayerState();
                if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    // A paused session on this playlist makes the elapsed time blink again.
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null && audioPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(audioPlaylist)) {
                            playlist = audioPlaylist;
                            // Player type 3 matches the PLAYER_TYPE extra that onStart puts on the
                            // bind intent.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // autoPlayTrack takes priority over resumeAutoPlay, and both are cleared so
                    // the start happens only once even if the service connects again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        resumeAutoPlay = false;
                    } else if (resumeAutoPlay) {
                        playTrack(0);
                        resumeAutoPlay = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };

        // On each connect the cache service is stored, and preload is called before switchTo. On
        // disconnect the bound flag and trackInfoLoader are cleared.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                cacheBound = true;
                audioCacheService.preload("audio_cache.dat");
                audioCacheService.switchTo("Radio252352_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                trackInfoLoader = null;
            }
        };

        // Volume keys act on the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final View contentView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, (LinearLayout) contentView);

        // Rotation is captured once, at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }
    //*****************************************************************************
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    //*****************************************************************************
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes everything onCreate restores, under the same keys. The track info scroll offset
        // is read from the live dialog and written only while it is showing; otherwise no offset
        // is written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(BUNDLE_LAST_BAD_URL, lastBadUrl);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }
    //*****************************************************************************
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    //*****************************************************************************
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    //*****************************************************************************
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker built in the static initializer.
        return parentChecker.isReachable(this, "material");
    }
    //*****************************************************************************
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    //*****************************************************************************
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252352_activity_title);
    }
    //*****************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is either pinned to the toolbar with its icon or removed. The refresh
        // item is kept only when needRefreshAction is set, and a spinner requested before the menu
        // existed (refreshPending) is shown now. Otherwise refreshMenuItem is nulled so
        // showRefreshAction defers.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload rather than the framework's one-argument
        // method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    //*****************************************************************************
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    //*****************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for cases that do not set it, so super.onOptionsItemSelected also
        // sees those items, including both shuffle entries.
        boolean handled = false;
        switch (item.getItemId()) {
            // Share text prefers the service's now-playing text, unless it equals the no-track
            // string, and appends a space and the item's uri for remote items. Without a current
            // service track the playlist's current item is described instead, and an empty result
            // falls back to the app name. Example: now-playing text T on a remote item with uri U
            // gives the listening_to text for T, a space, then U.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = describeNowPlaying(currentItem);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // Stop is sent to the service as its own stop action through startService, the same
            // way the stop button sends it.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // The scroll position is stored before the expansion replaces the list, so
            // restoreListPosition can return to it when the new list arrives.
            case R.id.refresh:
                saveListState();
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Always answers with a toast; the list does not scroll.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    //*****************************************************************************
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    //*****************************************************************************
    @Override
    protected void onUserLeaveHint() {
    }
    //*****************************************************************************
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. If the grant now exists and a request is waiting,
        // it moves on to the storage permission step; if not, the waiting request is dropped.
        // super is called in both cases.
        if (requestCode == REQUEST_CODE_WRITE_SETTING) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    applyRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    //*****************************************************************************
    @Override
    public void onStart() {
        // Binds with the START action and player type 3 unless already bound or binding. Each
        // receiver is registered only while its field is null, and onStop nulls each field after
        // unregistering, so every start registers each receiver once. The final syncPlayerState
        // refreshes the controls from any service already connected.
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, Radio252352.this, AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioServiceReceiver.ACTION_STATE_CHANGE);
            filter.addAction(AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGE);
            filter.addAction(AudioServiceReceiver.ACTION_POSITION_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_TRACK_CHANGE);
            filter.addAction(AudioServiceReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.ACTION_RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED);
            filter.addAction(PlaylistManagerReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        syncPlayerState();
    }
    //*****************************************************************************
    @Override
    public void onStop() {
        // The playlist is handed to the manager for saving first, while it is still in place,
        // unless the manager is already saving or expanding. Then background work and the blinker
        // stop, the service is unbound and the receivers unregistered so no broadcast reaches a
        // stopped activity. The cached title view and seek bar are dropped so they are looked up
        // again, and the refresh spinner collapses.
        super.onStop();
        if (playlistExpandable && !Radio252352_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the one-second progress chain that syncPlayerState posts on this view.
        if (currentTimeText != null) {
            currentTimeText.removeCallbacks(progressUpdater);
        }
        trackTitleText = null;
        seekBar = null;

        hideRefreshAction();
    }
    //*****************************************************************************
    @Override
    public void onPause() {
        super.onPause();
        // Saves scroll position, player state and current track every time the activity leaves the
        // foreground; retainingConfig is reset here after onRetainCustomNonConfigurationInstance
        // set it.
        saveListState();
        retainingConfig = false;
    }
    //*****************************************************************************
    @Override
    public void onResume() {
        super.onResume();
    }
    //*****************************************************************************
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    //*****************************************************************************
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    //*****************************************************************************
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    //*****************************************************************************
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textColor) {
        // -1 means no swatch was found; the controls bar keeps its colour, but the text colour is
        // still applied.
        if (toolbarSwatch != -1) {
            toolbarSwatchColor = toolbarSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(textColor);
    }
    //*****************************************************************************
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final View contentView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, (LinearLayout) contentView);
    }
    //*****************************************************************************
    @Override
    protected void onRestart() {
        // When coming back from stopped, an expandable list checks the manager's saved status.
        // EXPANDED starts a new expansion, and SAVED a load with a one-day max age of 86,400,000
        // ms. Any other status leaves the list as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252352_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000L);
            }
        }
    }
    //*****************************************************************************
    @Override
    public void onClick(View view) {
        // Routes by view id. The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the
        // repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast
        // naming the new mode.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                onPlayClick(view);
            } else if (id == R.id.pause) {
                onPauseClick(view);
            } else if (id == R.id.stop) {
                onStopClick(view);
            } else if (id == R.id.prev) {
                onPrevClick(view);
            } else if (id == R.id.next) {
                onNextClick(view);
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
        }
    }
    //*****************************************************************************
    private void onPlayClick(View view) {
        // Hands the current playlist to the service and asks it to play the current index. With no
        // playlist the index is 0, and a -1 from getCurrentIndex is passed on unchanged.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    //*****************************************************************************
    private void onPauseClick(View view) {
        // Pause and stop go to the service as commands through startService, so they do nothing
        // until the service has connected.
        if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }
    //*****************************************************************************
    private void onStopClick(View view) {
        if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }
    //*****************************************************************************
    private void onPrevClick(View view) {
        // When the service is playing this playlist, the service moves back a track. Otherwise
        // only the local cursor moves and the list is redrawn to show it, without starting
        // playback.
        if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
    }
    //*****************************************************************************
    private void onNextClick(View view) {
        // Same split as for previous; the local move uses AdvanceMode.MANUAL.
        if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
    }
    //*****************************************************************************
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each managed dialog once. The track info dialog keeps its inflated view in
        // trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
        // offset; OK and cancel both clear showingTrackInfo.
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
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

            // Indeterminate progress dialog shown while an info task runs. Cancelling it stops the
            // task, clears the pending item and removes the dialog so a later show builds a fresh
            // one; with no task pending, cancel only closes it.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd;
                pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingItemTask != null) {
                            pendingItemTask.cancel(true);
                            pendingItemTask = null;
                            pendingItem = null;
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
    //*****************************************************************************
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For the track info dialog the title falls back to the no-title
        // string, and the artist, album, year, stream status and description groups are each
        // hidden entirely when their text is null or empty.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is restored only when there is a description. It is
                        // posted to the view so it runs after the view has taken the new text.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // For the progress dialog this is where the fetch starts, so a dialog shown again
            // after recreation, with pendingItem restored from the bundle, starts it again. Live
            // streams query stream statistics unless their uri is null or equals lastBadUrl, in
            // which case empty stats are shown at once; other items read track details from an
            // asset or from their uri.
            if (pendingItem != null) {
                AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    if (isUrlChanged(item.uri)) {
                        pendingItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback(Radio252352.this, item);
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        pendingItemTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(Radio252352.this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingItemTask = task;
                        try {
                            String url = item.uri;
                            // Assets are opened relative to the playlist folder when it is set:
                            // folder F and uri a.mp3 give F/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(afd);
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the pending fetch and reports
                            // through a posted runnable, which removes the progress dialog after
                            // this call returns.
                            e.printStackTrace();
                            pendingItemTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(Radio252352.this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingItemTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // No item to describe: the dialog is removed and a toast shown from a posted
                // runnable rather than inside this callback.
                if (handler != null) {
                    handler.post(new NoItemRunnable(Radio252352.this));
                }
            }
        }
    }
    //*****************************************************************************
    @Override
    public void onDestroy() {
        // Stops a running fetch before the activity goes; the service reference is dropped before
        // super runs.
        if (pendingItemTask != null) {
            pendingItemTask.cancel(true);
            pendingItemTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    //*****************************************************************************
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    //*****************************************************************************
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code says which kind of sound was asked for. On a grant the stored row is
        // applied; on a denial nothing is shown. The pending values are cleared after any result,
        // including codes passed to super.
        switch (requestCode) {
            case REQUEST_WRITE_FILES_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_FILES_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_FILES_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }
    //*****************************************************************************
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    //*****************************************************************************
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Every entry uses the row position as its item id, which onContextItemSelected reads back
        // with getItemId. An invalid position or a missing playlist gives an empty menu. A row
        // without an item still gets the other entries under a generic header, and the ringtone
        // entry also needs a phone radio.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(TRACK_INFO_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            contextMenu.add(RINGTONE_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            contextMenu.add(NOTIFICATION_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(ALARM_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(SHARE_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }
    //*****************************************************************************
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id equal to AdapterView.INVALID_POSITION (-1) is not a row entry and goes to
        // super unchanged.
        boolean result = true;
        int contextPosition = item.getItemId();
        Intent intent;

        if (contextPosition == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case RINGTONE_MENU_GROUP:
                if (ringtoneMenuEnabled) {
                    // Setting a ringtone, notification or alarm sound takes two grants in order.
                    // First comes the system write-settings permission: this check, or the
                    // settings screen through requestWriteSettings. Then WRITE_EXTERNAL_STORAGE is
                    // handled in applyRingtoneWithPermission. The request code and track index
                    // travel between the steps in pendingPermissionRequest and
                    // pendingTrackIndex.
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_WRITE_FILES_PERMISSION_RINGTONE, contextPosition);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_FILES_PERMISSION_RINGTONE, contextPosition);
                    }
                }
                break;

            // Notification and alarm sounds follow the same two-step grant as the ringtone.
            case NOTIFICATION_MENU_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_WRITE_FILES_PERMISSION_NOTIFICATION, contextPosition);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_FILES_PERMISSION_NOTIFICATION, contextPosition);
                    }
                }
                break;

            case ALARM_MENU_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_WRITE_FILES_PERMISSION_ALARM, contextPosition);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_FILES_PERMISSION_ALARM, contextPosition);
                    }
                }
                break;

            // Stop and pause act only when the service holds this playlist and the row is its
            // current track; other rows are ignored.
            case STOP_MENU_GROUP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case PAUSE_MENU_GROUP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The bound cache service deletes the offline copy directly. When it is not bound, the
            // same request goes to AudioCacheService as a DELETE intent carrying the uri.
            case DELETE_OFFLINE_MENU_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Only downloadable, non-live items are fetched, with AUTOPLAY false so a finished
            // download does not start playback.
            case MAKE_AVAILABLE_OFFLINE_MENU_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
            }

            // Cancelling a download needs the bound cache service; this case has no intent path.
            case STOP_DOWNLOADING_MENU_GROUP: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Prepares what the cache service needs to start playback once the download is done.
            // That is a PLAY intent for AudioService carrying the row index, player type 3, the
            // playlist id, the manager's action prefix and the title when present, plus a
            // PendingIntent that reloads the playlist JSON. The PLAY intent is wrapped in its own
            // PendingIntent and sent with the download request.
            case DOWNLOAD_AND_PLAY_MENU_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Request code for the PLAY PendingIntent; the load PendingIntent
                                // below takes its own code from RequestCodes.next().
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", contextPosition);
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252352_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                                }
                                // Intent asking the manager to load the playlist JSON file; it is
                                // wrapped below and carried inside the play intent.
                                Intent playlistIntent = Radio252352_PlaylistManager.createLoadIntent(this, "Radio252352_playlist.json");
                                // The system reuses a PendingIntent when the intent and the
                                // request code are both equal, and it keeps the extras from the
                                // first one unless the flags say otherwise. Fresh codes from
                                // RequestCodes.next() keep each download's play and load
                                // intents separate.
                                PendingIntent loadPlayList = PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0);
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", loadPlayList);

                                // With a null PendingIntent there is nothing to hand to the cache
                                // service, so an error toast is shown and no download starts.
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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
                    }
                }
                break;
            }

            // Sets the cached size of the row's uri to 0 and redraws the list. If the row is the
            // service's current track in this playlist, playback stops first. A row that is not
            // current is reset only when the cache service is bound.
            case RESET_MENU_GROUP: {
                boolean d = false;
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(contextPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(contextPosition), 0);
                        }
                        d = true;
                    } else if (audioCacheService != null) {
                        String url = playlist.getUri(contextPosition);
                        audioCacheService.setSize(url, 0);
                        d = true;
                    }

                    if (d) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Play and play again both start the row through playTrack.
            case PLAY_MENU_GROUP:
            case PLAY_AGAIN_MENU_GROUP:
                playTrack(contextPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // pendingItem must be set before showDialog, because onPrepareDialog reads it to start
            // the fetch.
            case TRACK_INFO_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Builds the same listening text as the toolbar share, but from the row's item instead
            // of the current track.
            case SHARE_MENU_GROUP:
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextPosition);
                        if (audioItem != null) {
                            String shareText = describeNowPlaying(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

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

            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }
    //*****************************************************************************
    private void playTrack(int index) {
        // The playlist's current index is set first, so the list handed to the service already
        // points at the row. The item comes from the adapter, and nothing is sent when it or the
        // service is missing. Nulling trackTitleText makes syncPlayerState read the title from the
        // service again. When not bound, the play intent also serves as the bind intent.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleText = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }
    //*****************************************************************************
    private void setRingtone(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid row, not a live
        // stream, and, for TYPE_RINGTONE only, a phone radio. Each failure has its own toast.
        // Example: an alarm sound on a device with PHONE_TYPE_NONE passes. The item, playlist
        // folder and type go to SetRingtoneService, whose result actions SetRingtoneReceiver is
        // registered for.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    //*****************************************************************************
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    //*****************************************************************************
    private String ringtoneTypeLabel(int type) {
        // Maps the three RingtoneManager types to their labels; any other value throws
        // IllegalArgumentException. setRingtone is reached only with these three types.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    //*****************************************************************************
    private static boolean isStorageMounted() {
        // Compares the external storage state with MEDIA_MOUNTED, so read-only storage, which
        // reports MEDIA_MOUNTED_READ_ONLY, fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    //*****************************************************************************
    private void applyRingtoneWithPermission(int permissionRequestCode, int itemIndex) {
        // Second step of the grant chain. The pending values are stored first so the dialog and
        // onRequestPermissionsResult can find them. Without WRITE_EXTERNAL_STORAGE, a rationale
        // dialog is shown when the system says one is due and the request is made only on OK;
        // otherwise the request is made directly. With the permission the sound is set at once and
        // the pending values cleared.
        pendingPermissionRequest = permissionRequestCode;
        pendingTrackIndex = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio252352.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
        } else {
            switch (permissionRequestCode) {
                case REQUEST_WRITE_FILES_PERMISSION_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_FILES_PERMISSION_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_FILES_PERMISSION_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }
    //*****************************************************************************
    private void showPermissionDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the button constant it
        // receives.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    //*****************************************************************************
    private boolean isPlayingThisPlaylist() {
        // Compares with isSamePlaylist rather than by reference, so a reloaded copy of the same
        // list still counts.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    //*****************************************************************************
    private void syncPlayerState() {

        // Runs only when the service plays this playlist. The title is refreshed only when
        // trackTitleText is null, and the elapsed text shows the service position, or 0:00 when it
        // is -1. While playing, the one-second progress chain is restarted; removeCallbacks first
        // keeps two chains from running at once.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String text;
                if (pos != -1) {
                    text = TimeFormatter.format(pos);
                } else {
                    text = "0:00";
                }
                setElapsedText(text);
                if (audioService.isPlaying() && currentTimeText != null) {
                    currentTimeText.removeCallbacks(progressUpdater);
                    currentTimeText.postDelayed(progressUpdater, 1000);
                }
            } else {
                setElapsedText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }
    //*****************************************************************************
    private int toolbarSwatchColor;

    private void applyToolbarColor(int color) {
        // -1 means no swatch. The colour is then taken from the toolbar_theme attribute and
        // converted into a readable text colour for that background. Without that attribute,
        // textColor keeps its previous value; the first value is 0xDFFFFFFF, which is white at
        // alpha 0xDF (223/255, about 87%).
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        accentTextColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            // accentTextColor is a secondary shade derived from the toolbar background and the main
            // text colour. Without a toolbar_theme it equals textColor.
            accentTextColor = ThemeUtils.getAccentColor(themedContext, textColor);
        }

        // PorterDuff SRC_IN paints textColor wherever the icon has pixels and keeps the icon's
        // transparency, so only the colour of the shapes changes.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView currentTime =  (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }
    //*****************************************************************************
    private void updateControls(boolean playing) {
        // Pause is shown only while playing this playlist, and play otherwise. Example: playing is
        // true but the service holds another list, so show is false and play stays visible.
        boolean show = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(!show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The elapsed-time view is looked up on first use and kept; with no such view in the layout
     * the text is dropped.
     */
    private void setElapsedText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }
    //***********************************************************************
    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    //*****************************************************************************
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's current playlist. Loaded or expanded lists replace it, and it is the same
     * object as the service's list when onServiceConnected adopts that list.
     */
    private Playlist playlist;
    /**
     * Request to start track 0 once service and list are ready; it is cleared wherever
     * autoPlayTrack is consumed.
     */
    private boolean resumeAutoPlay;
    /**
     * -1 until onCreate reads the app accent colour.
     */
    int accentColor = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Set when the spinner was requested before the menu had a refresh item; onCreateOptionsMenu
     * then expands it.
     */
    private boolean refreshPending;
    private TrackInfoLoader trackInfoLoader;
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; renaming one loses the value saved
     * under the old key on the next restore.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_LAST_BAD_URL = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Refresh menu item, null until onCreateOptionsMenu keeps it, and null again whenever
     * needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open or about to open; saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Closes the progress dialog and reports that no information could be found. A finishing
     * activity is skipped, and a failing removeDialog is swallowed so the toast still shows.
     */
    private class NoItemRunnable implements Runnable {
        private Activity activity;

        NoItemRunnable(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (activity != null && !activity.isFinishing()) {
                try {
                    activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
                catch (Exception e) {
                    // ignored intentionally
                }
                Toast.makeText(activity, R.string.unable_to_determine_file_info, Toast.LENGTH_SHORT).show();
            }
        }
    }
    //*****************************************************************************
    private class AssetErrorRunnable implements Runnable {
        private Activity activity;
        private AudioItem item;

        AssetErrorRunnable(Activity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Same checks as NoItemRunnable, with the message for a track whose info could not be
            // read.
            if (activity != null && !activity.isFinishing()) {
                try {
                    activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
                catch (Exception e) {
                    // ignored intentionally
                }
                Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
            }
        }
    }
    //*****************************************************************************
    private class TrackInfoCallback implements TrackInfoListener {
        private Activity activity;
        private AudioItem item;

        TrackInfoCallback(Activity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Receives track details for an asset or remote file. The results are applied through
         * runOnUiThread, so dialogs and fields change on the UI thread whatever thread onTrackInfo
         * runs on.
         */
        @Override
        public void onTrackInfo(final TrackInfo info) {
            if (info != null) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Null or empty artist and album become "" so onPrepareDialog hides
                            // them. A missing title falls back to the item's own title, stream
                            // status is cleared and the description comes from the item.
                            String artist = info.artist;
                            String album = info.album;
                            String title = info.getTitle();
                            if (artist == null || artist.length() == 0) {
                                trackInfoArtist = "";
                            } else {
                                trackInfoArtist = artist;
                            }
                            if (album == null || album.length() == 0) {
                                trackInfoAlbum = "";
                            } else {
                                trackInfoAlbum = album;
                            }
                            if (title != null && title.length() > 0) {
                                trackInfoTitle = title;
                            } else {
                                trackInfoTitle = item.title;
                            }
                            trackInfoYear = "";
                            if (info.year != null && !"".equals(info.year)) {
                                trackInfoYear = info.year;
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // No details but a uri: the lookup falls back to stream statistics, and the new
                // task replaces pendingItemTask so cancelling the dialog reaches it.
                StreamInfoCallback streamCallback = new StreamInfoCallback(activity, item);
                StreamInfoTask2 task = new StreamInfoTask2(streamCallback);
                pendingItemTask = task;
                task.execute(item.uri);
            } else {
                // Neither details nor a uri: the progress dialog is removed and a toast shown.
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                            catch (Exception e) {
                                // ignored intentionally
                            }
                            Toast.makeText(activity, R.string.unable_to_determine_file_info, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }
    //*****************************************************************************
    private class StreamInfoCallback implements StreamInfoTask2.DownloadListener2 {
        private Activity activity;
        private AudioItem item;

        StreamInfoCallback(Activity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Receives stream statistics. Any non-null result, empty or not, goes to showTrackInfo; a
         * null result, like onError, closes the progress dialog through NoItemRunnable on the main
         * thread.
         */
        @Override
        public void onStreamStats(StreamStats result) {
            if (result == null || result == StreamStats.empty()) {
                isUrlChanged(item.uri);
            }
            // Both branches give the main looper: off the main thread it is picked directly, and
            // on it myLooper already is the main looper.
            Looper looper = (Looper.myLooper() != Looper.getMainLooper() ? Looper.getMainLooper() : Looper.myLooper());
            Handler handler = new Handler(looper);
            if (result != null) {
                showTrackInfo(item, result);
            } else {
                if (handler != null) {
                    handler.post(new NoItemRunnable(activity));
                }
            }
        }

        @Override
        public void onError(String uri, int code) {
            // An error clears the pending fetch before the dialog is closed.
            pendingItemTask = null;
            pendingItem = null;
            isUrlChanged(item.uri);
            Looper looper = (Looper.myLooper() != Looper.getMainLooper() ? Looper.getMainLooper() : Looper.myLooper());
            Handler handler = new Handler(looper);
            if (handler != null) {
                handler.post(new NoItemRunnable(activity));
            }
        }
    }
    //*****************************************************************************
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        // Pending state is cleared at once. The dialog work is posted to the main-thread handler,
        // which removes the progress dialog, fills the trackInfo fields and shows the track info
        // dialog.
        pendingItemTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String status;
                    // Stats are compared by reference with StreamStats.empty(). Non-empty stats
                    // add the song title after two line separators and build five status lines:
                    // online or offline from status != 0, current and unique listeners, peak,
                    // maximum and bitrate, joined by the line separator with none after the last.
                    // Example: status 1, 12 current, 10 unique, peak 40, max 500, bitrate 128 give
                    // the online line, then four lines with those numbers.
                    if (stats != null && stats != StreamStats.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle += nl + nl + stats.getSongTitle();
                        }
                        String status1 = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        status1 += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl;
                        status1 += getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl;
                        status1 += getString(R.string.metadata_max_listeners, stats.maxListeners) + nl;
                        status1 += getString(R.string.metadata_bitrate, stats.bitrate);
                        status = status1;
                    } else {
                        // Empty stats show only the title; the empty status string hides the
                        // stream section.
                        trackInfoTitle = item.title;
                        status = "";
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isUrlChanged(item.uri);
                }
            });
        }
    }
    //*****************************************************************************
    private Playlist.ShuffleMode getShuffleMode() {
        // Sources in order: the activity's playlist, then the service, then SEQUENTIAL when
        // neither exists.
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }
    //*****************************************************************************
    private Playlist.RepeatMode getRepeatMode() {
        // OFF when there is no playlist or it has no repeat mode.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }
    //*****************************************************************************
    private void loadPlaylist(long freshnessMs) {
        // Asks the manager to load the named JSON file, passing the max age in milliseconds; the
        // outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252352.PlaylistManager.action.LOAD", null, this, Radio252352_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252352_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessMs);
        startService(intent);
    }
    //*****************************************************************************
    private void savePlaylist() {
        // The playlist is placed in the manager's static slot before the SAVE intent starts,
        // because the intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252352.PlaylistManager.action.SAVE", null, this, Radio252352_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252352_playlist.json");
        Radio252352_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    //*****************************************************************************
    private void reloadPlaylist() {
        // Expansion starts from a builder holding only the name, load mode, current shuffle mode
        // and repeat OFF, placed in the manager's static slot. The resource ids and file name
        // travel in the intent, and SAVE_AFTER_EXPANDING asks the manager to write the result. The
        // spinner shown here is collapsed on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or
        // in onStop.
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252352.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252352_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Radio252352/radio_playlist_13";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        Radio252352_PlaylistManager.setLoadedPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252352_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252352_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252352_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252352_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252352_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    //*****************************************************************************
    private boolean cachedFileExists(String path) {
        // False when the cache service is not bound or the path is null or empty; otherwise checks
        // that a file exists at the service's cache path for it.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
    }
    //*****************************************************************************
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute(), since doInBackground reads it at once.
         */
        Radio252352 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // wifiOnly holds isCacheEnabled(). When it is false, every cached flag is cleared
                // and every DOWNLOADED state reset to NONE, whether the file exists or not.
                boolean wifiOnly = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // isPlaying only says the service holds this playlist, not that audio is
                    // running; with another list an empty item is used for the comparison.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isSame = item.isSameAs(audioItem);
                            if (activity.audioCacheService.hasEntry(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A flagged entry keeps its flag only when caching is enabled and
                                // its file exists, and clearing it marks a change. An unflagged
                                // DOWNLOADED entry is flagged when both hold and otherwise reset
                                // to NONE; either way the list is marked changed.
                                if (cacheItem.cached) {
                                    if (!(wifiOnly && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiOnly && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state used here comes from cacheItem, fetched before the
                                // updates above. Queued downloadable, non-live items start
                                // downloading when auto-download is on. Rows still marked PLAYING
                                // or STREAMING that are not the service's current track become
                                // STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isSame)) {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // live service state, whether or not it has a cache entry.
                            if (isPlaying && isSame) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and DOWNLOADED reconciliation runs; rows
                    // needing no change skip the changed mark through continue.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.hasEntry(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    if (wifiOnly && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiOnly && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null){
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The list is redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) o;
            if (! isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    //*****************************************************************************
    private void showRefreshAction() {
        // Expands the refresh item's action view when the menu exists; otherwise refreshPending
        // stays true so onCreateOptionsMenu can expand it later.
        boolean defer;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            defer = false;
        } else {
            defer = true;
        }
        refreshPending = defer;
    }
    //*****************************************************************************
    private void hideRefreshAction() {
        // Collapses the spinner and clears any deferred request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }
    //*****************************************************************************
    private SharedPreferences getPrefs() {
        // Named preference file for shuffle and repeat modes, separate from the activity-private
        // file that getPreferences uses for list position.
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }
    //*****************************************************************************
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        // The mode is set on the activity's playlist and on the service's, which may be the same
        // object, then saved by enum name under PLAYLIST_MODE with a synchronous commit. A toast
        // appears only for non-empty text, so menu calls passing null stay silent.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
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
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }
    //*****************************************************************************
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        // Repeat mode goes to the service through its setter and to the playlist field, then is
        // saved under REPEAT_MODE; toasts follow the same rule as in setShuffleMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }
    //*****************************************************************************
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Hands a freshly loaded list to the service while keeping its place. If the service's
        // list is not equal to the activity's and is not the same playlist as the loaded one,
        // nothing changes. Otherwise the service's index is kept when its own list still holds the
        // current item there; if not, or if it is -1, the item is searched in the loaded list by
        // item, then by uri. Example: index -1 with the current uri at row 7 of the loaded list
        // gives index 7.
        if (audioService != null && loadedPlaylist != null) {
            Playlist other = audioService.getPlaylist();
            if (other != null) {
                Playlist.prepare();
                if (!other.equals(playlist)) {
                    if (!other.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on when the loaded list is the same list
                    int index = other.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(other.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied onto the loaded list before that list
                // replaces the service's; when the service holds no list, the loaded one is handed
                // over as it is.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }
    //*****************************************************************************
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Actions this receiver is registered for in onStart.
         */
        static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev542436.app514676.Radio252352.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev542436.app514676.Radio252352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev542436.app514676.Radio252352.PlaylistManager.broadcast.PLAYLIST_SAVED";
        static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev542436.app514676.Radio252352.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String ACTION_ERROR = "com.mivorio.dev542436.app514676.Radio252352.PlaylistManager.broadcast.ERROR";
        //*****************************************************************************
        public PlaylistManagerReceiver() {
        }
        //*****************************************************************************
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Worked out before playlist is replaced. It is false with no service, and true
                // when the service holds no playlist or one that isSamePlaylist with the old list.
                boolean isPlayingThisPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is read from the manager's static slot. It takes the repeat and
                // shuffle modes of the list it replaces, is synced to the service, shown and saved
                // back, and the service gets it again when it was playing the old list.
                loadedPlaylist = Radio252352_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerState();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved file: the list is expanded from resources instead.
                reloadPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Follows the loaded path without an explicit save, since the EXPAND intent
                // already asked the manager to save, and then hides the spinner.
                boolean isPlayingThisPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Radio252352_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if (ACTION_PLAYLIST_SAVED.equals(action)) {
            }
            else if (ACTION_ERROR.equals(action)) {
                // The STATUS extra is parsed with valueOf and must name a PlaylistStatus constant;
                // only ERROR_EXPANDING leads to an action, hiding the spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    }
                }
            }
        }
    }
    //*****************************************************************************
    private PlaylistManagerReceiver playlistReceiver;
    //*****************************************************************************
    private void refreshTrackList() {
        // The adapter is created once, with the activity as context and listeners, and later lists
        // are swapped into it. Auto-play runs only when the service is stopped, or paused on a
        // different list, and the request is consumed either way. Example: autoPlayTrack 3 while
        // the service is playing another list is dropped without playing.
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252352);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                resumeAutoPlay = false;
            } else if (resumeAutoPlay) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
                    playTrack(0);
                }
                resumeAutoPlay = false;
            }
        }
    }
    //*****************************************************************************
    private void restoreListPosition() {
        // Scrolls to the row saved by saveListState in the activity-private preferences, or row 0
        // when none was saved.
        int pos = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            pos = prefs.getInt(Keys.CURRENT_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }
    //*****************************************************************************
    private void saveListState() {
        // Saves the first fully visible row, 0 when no row is fully visible, plus the playlist's
        // player state name and current index, all in one synchronous commit.
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(Keys.CURRENT_LIST_POSITION, pos);
                    if (playlist != null) {
                        editor.putString(Keys.PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(Keys.CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    //*****************************************************************************
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Playback broadcasts from the service; onReceive ignores them all while the service holds
         * another playlist.
         */
        static final String ACTION_STATE_CHANGE = "com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED";
        static final String ACTION_NOW_PLAYING_TEXT_CHANGE = "com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED";
        static final String ACTION_POSITION_CHANGED = "com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED";
        static final String ACTION_TRACK_CHANGE = "com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED";
        static final String ACTION_ERROR = "com.mivorio.dev542436.app514676.broadcast.ERROR";
        //*****************************************************************************
        public AudioServiceReceiver() {
        }
        //*****************************************************************************
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if (ACTION_STATE_CHANGE.equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. Playing and Preparing show
                // pause and stop the blinker; Stopped and Paused show play, and only Paused starts
                // the blinker. Every state change then redraws the list so rows reflect it.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Playing:
                        syncPlayerState();
                        updateControls(true);
                        if (blinker != null && currentTimeText != null) {
                            blinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        break;

                    // On stop the seek bar and time reset, and the title is blanked unless it
                    // already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        updateControls(false);
                        if (blinker != null && currentTimeText != null) {
                            blinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Preparing takes the title from the service at once and resets the position
                    // before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);
                        if (blinker != null && currentTimeText != null) {
                            blinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                // The position extra defaults to 0; the seek bar is updated when present, and the
                // elapsed text every time.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String elapsedTimeText = TimeFormatter.format(pos);
                    setElapsedText(elapsedTimeText);
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    String elapsedTimeText = TimeFormatter.format(pos);
                    setElapsedText(elapsedTimeText);
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGE.equals(action)) {
                // Empty text becomes the no-track string. While the service is stopped and the
                // title shows something else, the title is blanked instead.
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         ! statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (ACTION_TRACK_CHANGE.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
                // Error messages are shown in the title line.
                String error = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    //*****************************************************************************
    private AudioServiceReceiver audioReceiver;
    //*****************************************************************************
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        //*****************************************************************************
        public AudioCacheServiceReceiver() {
        }
        //*****************************************************************************
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    //*****************************************************************************
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Actions for a sound that was set or that failed; both are accepted with no further
         * action.
         */
        static final String ACTION_RINGTONE_SET = "com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET";
        static final String ACTION_ERROR = "com.mivorio.dev542436.app514676.SetRingtoneService.ERROR";
        //*****************************************************************************
        public SetRingtoneReceiver() {
        }
        //*****************************************************************************
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
            }
        }
    }
    //*****************************************************************************
    private SetRingtoneReceiver ringtoneReceiver;
    //*****************************************************************************
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text between visible and invisible, and the flag flips only
            // while the view exists. The blinker is started on Paused and stopped on Playing,
            // Stopped and Preparing.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    //*****************************************************************************
    private Runnable progressUpdater = new Runnable() {
        // Each run shows the service position and, while the service is playing, reposts itself
        // for one second later, on the seek bar when it exists and otherwise on the time text.
        // Once playback stops the chain ends until syncPlayerState starts it again.
        @Override
        public void run() {
            if (null != audioService) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    String text;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                        text = "0:00";
                    }
                    setElapsedText(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    String text;
                    if (pos != -1) {
                        text = TimeFormatter.format(pos);
                    } else {
                        text = "0:00";
                    }
                    setElapsedText(text);
                    if (audioService.isPlaying()) {
                        currentTimeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    //*****************************************************************************
    private void showToast(String text) {
        // One Toast is reused, so quick successive messages replace each other's text instead of
        // queuing.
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
    //*****************************************************************************
    private boolean isUrlChanged(String newHtmlUrl) {
        // True for any non-null uri that differs from lastBadUrl. With lastBadUrl null every
        // non-null uri counts as changed, and a null uri never does.
        return newHtmlUrl != null && !newHtmlUrl.equals(lastBadUrl);
    }
    //*****************************************************************************
    private boolean canWriteSettings() {
        // Below API 23 (M) there is no write-settings grant, so the check passes; from M on,
        // Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    //*****************************************************************************
    private void requestWriteSettings(int permissionCode, int trackIndex) {
        // Stores the pending request, then asks. OK opens the system write-settings screen for
        // this package with REQUEST_CODE_WRITE_SETTING so onActivityResult can continue; cancel or
        // the negative button drop the pending request.
        pendingPermissionRequest = permissionCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTING);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }
    //*****************************************************************************
    private String describeNowPlaying(AudioItem item) {
        // Builds "title (album, artist, year)" with missing parts skipped, adds a space and the
        // uri for remote items, uses the uri alone when there is no title, and wraps the result in
        // the listening_to string. Example: title Song, artist Band, year 1999 and no album give
        // Song (Band, 1999).
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = "";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = title + " (" + details + ")";
                }

                if (item.isRemote()) {
                    s = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    s = title;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }
    //*****************************************************************************
    private static class Keys {
        /**
         * Keys in the activity-private preferences, written by saveListState; restoreListPosition
         * reads the list position back.
         */
        private static final String CURRENT_TRACK = "currentTrack";
        private static final String PLAYER_STATE = "playerState";
        private static final String CURRENT_LIST_POSITION = "listIndex";
    }
    //*****************************************************************************
    private void setTrackTitle(String text) {
        // Recording the text in statusText lets it survive recreation and lets the receivers
        // compare it with the no-track string.
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    static {
        // One checker is created when the class loads and shared by all instances through
        // isParentReachable.
        parentChecker = new MivorioActivity.ParentChecker();
    }
}
