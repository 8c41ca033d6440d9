/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. In onCreate the playlist is either built in memory from resource
 * arrays or requested from Radio252402_PlaylistManager, whose local broadcasts later install the
 * result and hand it to the service. onStart binds the service and registers three local
 * receivers, and onStop saves the playlist, unbinds and unregisters them. Service broadcasts
 * update the title, the elapsed time, the seek bar and whether play or pause is visible. Row
 * context menus offer track-info dialogs, sharing, setting a track as a system sound after
 * permission prompts, and cache actions.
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
 * Implements the adapter's item-click and context-menu listener interfaces, so row taps arrive in
 * onItemClick and long presses in onCreateItemContextMenu and onContextItemSelected, alongside the
 * View.OnClickListener used for the transport buttons and indicators.
 */
public class Radio252402 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Non-null exactly while registered with localBroadcastManager: onStart creates and registers
     * it only when null, and onStop unregisters it and sets it back to null, so a second onStart
     * never registers a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Same lifecycle rule as audioServiceReceiver: created and registered in onStart when null,
     * unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives the playlist manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts;
     * same register-once lifecycle as the other two receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set from the cache binder in cacheConnection; while it is null, the cache context-menu
     * actions fall back to starting AudioCacheService with DOWNLOAD or DELETE intents instead of
     * calling it directly.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    /**
     * Taken from the playback binder in playbackConnection. onServiceDisconnected only clears
     * serviceBound, so this reference stays set until onDestroy; code that needs the service
     * checks it for null or uses isPlayingThisPlaylist.
     */
    private AudioService audioService;

    private CacheSyncTask cacheTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheObserver;

    /**
     * The playlist shown in the list. It is replaced by the manager's loaded or expanded playlist
     * and, in onServiceConnected, by the service's own object when both describe the same
     * playlist, so the screen and the player then share one selection and state.
     */
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle; saved under "StatusText" and compared with the no_track
     * string when the player stops, to decide whether the title line is cleared.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * serviceBound is true only between onServiceConnected and onStop/onServiceDisconnected;
     * bindingRequested guards the gap between calling bindService and the connection arriving, so
     * onStart does not bind twice. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * shareVisible decides whether the toolbar keeps its share item; shareAllowed gates the share
     * entry in the row context menu.
     */
    private boolean shareVisible = true;
    private boolean shareAllowed = true;
    /**
     * With these flags false, onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries, and onContextItemSelected ignores those groups too.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Replaced by applyToolbarColor, which tints the controls with themeColor and derives
     * toolbarAccentColor from it.
     */
    private int themeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Set from a non-default palette swatch in onToolbarSwatchReady and used as the background of
     * the controls bar.
     */
    private int toolbarColor;

    /**
     * autoPlayPending asks for playback from track 0 once both playlist and service are ready; it
     * is reset to false in onCreate and after each auto-play attempt.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none. Whichever of
     * onServiceConnected or refreshPlaylistView first sees both a playlist and a service consumes
     * it and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The sound request (one of the CONTEXT_MENU_ID constants) and row index waiting on a
     * permission prompt; CONTEXT_MENU_ID_NONE and -1 mean nothing is pending. Every denial, cancel
     * or completion resets both.
     */
    private int pendingRequestType = CONTEXT_MENU_ID_NONE;
    private int pendingItemIndex = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    // Display.getRotation() seen when the activity was created
    private int lastRotation = -1;

    /**
     * One static checker shared by every instance; isParentReachable asks it about this activity
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean isTracingEnabled() {
        return false;
    }

    private static boolean isStateSyncEnabled() {
        return true;
    }

    private static boolean isTextSyncEnabled() {
        return true;
    }

    /**
     * Fixed false; onServiceConnected passes it to audioService.setAutoPlay, so connecting never
     * asks the service to resume on its own.
     */
    private static boolean isAutoResumeEnabled() {
        return false;
    }

    /**
     * Falls back to OFF when there is no playlist or its mode is null. The manager receiver reads
     * this before swapping playlists so the newly installed playlist keeps the repeat mode the
     * user had.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Formats a position as reported by AudioService.getPosition; callers show "0:00" themselves
     * when the position is -1.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252402_activity_title);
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
        // Class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A mutedColor of -1 means no swatch, so the controls bar keeps its previous background;
     * themeTextColor is passed through, and -1 there makes applyToolbarColor read the text color
     * from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int themeTextColor) {

        if (mutedColor != -1) {

            toolbarColor = mutedColor;

            // The lookup may return null, since the stub was inflated with NO_ID and the inflated
            // root keeps whatever id its own layout gives it; the guard covers that.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(themeTextColor);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and list, restores saved dialog and menu state, then chooses how the
     * playlist is obtained; playback itself waits for the service connection made in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set here, before onStart, because onStart registers all three receivers through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252402_activity_title);

        // The stub is present only until it is inflated; the layout resource has to be set before
        // inflate() for radio_controls to replace it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);

            stub.setInflatedId(ViewStub.NO_ID);

            View root = stub.inflate();
            if (root == null) stub.setVisibility(View.GONE);

        }

        // The transport buttons live in the inflated radio_controls layout, so they can only be
        // found after the stub step; each is wired only if the layout contains it.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size lets RecyclerView skip relayout of itself when adapter contents change, which
        // fits the frequent notifyDataSetChanged calls made on state broadcasts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; defaultAccent is later passed to AppInfo.getAppName for the
        // share fallback text.
        if (defaultAccent == -1)
            defaultAccent = AppInfo.getAccentColor(this);

        boolean restoringTrackInfo;

        // Restores the track-info dialog fields and menu flags under the same keys that
        // onSaveInstanceState writes; a pending info item also marks track info as being restored.
        if (savedInstanceState != null) {

            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;

            // The key "LastBad7Html" must stay identical to the one in onSaveInstanceState, or the
            // remembered failing URL is lost on recreation.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title back on screen; setTrackTitle also stores it in statusText
            // again.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh launch, so a recreated activity does not replay the auto-play track
        // after rotation.
        if (intent != null && savedInstanceState == null) {

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh instance never inherits a pending auto-play; only autoPlayTrack can trigger
        // playback from this path.
        autoPlayPending = false;

        // Three paths: the manager is idle and the playlist is expandable, so a saved copy is
        // loaded; the playlist is not expandable, so it is built here from resources; or the
        // manager is still busy, so only flags are set and its broadcast will supply the playlist.
        if (!Radio252402_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252402_track_types, R.array.Radio252402_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally passes 86400000 ms (24 hours) as the maximum age of the saved playlist;
                // when the track-info dialog is open or being restored it passes 0 instead.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Built synchronously from the four parallel resource arrays (files, titles,
                // descriptions, types); the name matches the one expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Radio252402/radio_playlist_53";

                Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Radio252402_track_files, R.array.Radio252402_track_titles, R.array.Radio252402_track_descriptions, R.array.Radio252402_track_types);
                filled.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle mode comes from getPlaylistMode; with no playlist yet it is the
                // service's mode or SEQUENTIAL.
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();

                // Creates the adapter for the new playlist; any auto-play it attempts needs
                // audioService, which is normally not yet connected at this point.
                refreshPlaylistView();
            }
        } else {
            // On recreation the restored flags are kept; only a fresh launch recomputes whether
            // the playlist is expandable and needs the refresh action.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio252402_track_types, R.array.Radio252402_track_files);
            }
            // If the manager is expanding, progress is requested now; before the menu exists this
            // only sets startProgressWhenReady, which onCreateOptionsMenu honours later.
            if (Radio252402_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout mainContentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, mainContentAdLayout);

        // initialize last rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // lastRotation stays -1 when no default display is returned.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two managed dialogs this screen uses; any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {

                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing showingTrackInfo on OK or cancel keeps the dialog from being
                        // treated as open when state is saved and restored.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                // Indeterminate progress shown while an info task runs; showTrackInfo removes it
                // when results arrive.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task is running; cancelling stops it, drops the
                        // pending item so it is not saved, and removes the dialog so it is not
                        // restored.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Set when showRefreshMenu is called before refreshMenuItem exists; onCreateOptionsMenu then
     * starts the progress and showRefreshMenu clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the toolbar keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Null whenever the refresh item was removed or the menu has not been created yet.
     */
    private MenuItem refreshMenuItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its share icon when shareVisible, otherwise
        // removed.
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

        // Keeps a handle on the refresh item so progress can be shown in its action view, and
        // replays a progress request made before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout as onCreate does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout mainContentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, mainContentAdLayout);
    }

    /**
     * Cancels any running info task and drops the pending item before the activity goes away;
     * audioService is also released here, since disconnecting does not clear it.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * handled stays false for the two shuffle items and for repeat items with no playlist, so
     * super.onOptionsItemSelected is still called after those.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.shuffle_mode_on: {
                // A null message means setShuffleMode shows no toast.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Share text priority: the service's current track (its now-playing text wrapped in
            // listening_to, plus the item's uri when it is remote), else this playlist's current
            // item via formatTrackLabel, else listening_to with the app name.
            case R.id.share: {

                String shareAbout = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // An empty title or the no_track placeholder is skipped, so a remote item then
                    // shares just its uri.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareAbout = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareAbout.length() > 0) shareAbout += " ";
                        shareAbout += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareAbout = formatTrackLabel(playlist.getCurrentItem());
                }

                if (shareAbout.length() == 0)
                    shareAbout = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccent));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, shareAbout);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            // The scroll position is saved first so refreshPlaylistView can restore it once the
            // EXPANDED broadcast installs the new playlist.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // The stop is sent as a start command to the service with its stop action
                    // rather than a direct method call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            default:
                break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Persists the list position, player state and current index whenever the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Fills the track-info dialog from the trackInfo fields on every showDialog, or for the
     * progress dialog starts the fetch that will produce those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its value is non-empty, otherwise all three
                // are GONE.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog's views are laid
                            // out; trackInfoScrollY is the restored offset, or 0 for freshly
                            // fetched info.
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
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                }
                break;
            }
            // Three fetch paths: live streams use StreamInfoTask2 for stream statistics, assets
            // use AssetInfoTask on a file descriptor, and anything else uses StreamInfoTask on the
            // uri. Each result ends in showTrackInfo.
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem item = this.pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // differsFromLastBad is false for a null uri or the uri that last failed,
                        // so the dialog then opens at once with empty statistics instead of
                        // retrying.
                        if (differsFromLastBad(item.uri)) {
                            this.pendingTrackInfoItem = item;
                            StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {
                                @Override
                                public void onStreamStats(StreamStats stats) {
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // The URL is remembered only on failure (ERROR_IO and
                                    // ERROR_PARSE). A later success on another URL leaves it in
                                    // place.
                                    if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                        lastBadUrl = item.uri;
                                    }
                                    // Every error still opens the dialog, with empty statistics,
                                    // so title and description are shown anyway.
                                    showTrackInfo(item, StreamStats.empty());
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            // infoTask is kept so the progress dialog's cancel listener and
                            // onDestroy can cancel it.
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        this.pendingTrackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String assetPath = item.uri;
                                // The asset path is prefixed with the playlist folder when that
                                // folder is non-empty; for example folder "radio" and uri "a.mp3"
                                // give "radio/a.mp3".
                                String assetDirectory = playlist != null ? playlist.folder : null;
                                String assetSubPath = assetDirectory != null && !"".equals(assetDirectory) ? assetDirectory + "/" + assetPath : assetPath;
                                // openFd throws IOException, for example when the asset is
                                // missing; the catch below then shows the dialog with no info.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetSubPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                this.pendingTrackInfoItem = null;
                                // Removing the dialog and opening the info dialog are queued on
                                // the handler so they run after the current showDialog call has
                                // finished.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item means nothing to fetch, so the progress dialog is removed on
                    // the next pass of the message loop.
                    if (handler == null) break;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On returning from the stopped state, an expandable playlist is refreshed according to the
     * manager's status: EXPANDED re-expands from resources, SAVED reloads the saved copy with a
     * 24-hour maximum age, and any other status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252402_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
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
        // Marks that this instance is being kept across a configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; the pending info item is written only when
     * present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY is not written.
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

    /**
     * Binds to AudioService, registers the three receivers once each, then syncs the UI. On a
     * later start audioService may still hold the earlier reference, so syncPlaybackState can
     * update the screen before the new connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            // Binds with the START action and player type 3 in the intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Covers the five service broadcasts AudioServiceReceiver handles; the default
            // category is added to the filter.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {

            // The playlist manager broadcasts use actions prefixed with this activity's manager
            // name.
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252402.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252402.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252402.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        syncPlaybackState();

    }

    /**
     * Saves the playlist, stops background work and timers, unbinds the player and unregisters all
     * receivers; the order lets the save start while the activity can still reach the manager.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, since an expand was
        // started with SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Radio252402_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null) {
            // Stops the once-a-second position updater posted from syncPlaybackState.
            currentTimeView.removeCallbacks(positionUpdater);
        }
        // Dropping trackTitleView makes the next syncPlaybackState set the title again, because it
        // refreshes the title only when that view reference is null; seekBar is looked up again on
        // the next Stopped broadcast.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears any deferred progress request.
        hideRefreshMenu();
    }

    @Override
    protected void setContentView() {
        // Loads the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1 the color is the toolbar theme's text color, and themeColor keeps its previous value
     * if no toolbar theme is set; any other value is used directly. The play, pause and stop icons
     * and the title and time texts are then tinted with themeColor.
     */
    private void applyToolbarColor(int overrideThemeColor) {

        if (overrideThemeColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                overrideThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = overrideThemeColor;
            }
        } else {
            themeColor = overrideThemeColor;
        }

        // The accent defaults to themeColor and is replaced by the toolbar theme's accent when
        // that theme exists.
        toolbarAccentColor = themeColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(themeColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(themeColor);

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * These group ids double as the permission request codes in setAsSoundWithPermission and
     * onRequestPermissionsResult, so RINGTONE, NOTIFICATION and ALARM must keep distinct values
     * that also differ from REQUEST_CODE_WRITE_SETTINGS.
     */
    private static final int CONTEXT_MENU_ID_NONE = -1;
    private static final int CONTEXT_MENU_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_ID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ID_ALARM = 3;
    private static final int CONTEXT_MENU_ID_SHARE = 4;
    private static final int CONTEXT_MENU_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ID_CACHE_THIS_TRACK_AND_PLAY = 11;
    private static final int CONTEXT_MENU_ID_CACHE_THIS_TRACK = 12;
    private static final int CONTEXT_MENU_ID_CANCEL = 13;
    private static final int CONTEXT_MENU_ID_PLAY = 14;
    private static final int CONTEXT_MENU_ID_PLAY_FROM_CACHE = 15;
    private static final int CONTEXT_MENU_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_ID_STOP = 17;
    private static final int CONTEXT_MENU_ID_REMOVE_FROM_CACHE = 18;
    private static final int CONTEXT_MENU_ID_DELETE_FROM_CACHE = 19;

    /**
     * The item whose info is being fetched: set before showing DIALOG_GET_TRACK_INFO, cleared by
     * showTrackInfo, a cancel or a failed asset open, and saved as a parcelable across recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while the track-info dialog is open; restored in onCreate and saved in
     * onSaveInstanceState.
     */
    boolean showingTrackInfo;

    /**
     * -1 until onCreate resolves it from AppInfo.getAccentColor.
     */
    int defaultAccent = -1;

    /**
     * True when the playlist goes through the manager; it decides whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * Shows progress by expanding the refresh item's action view; if the menu has not been created
     * yet, it records the request in startProgressWhenReady instead.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the deferred request, so a later
     * onCreateOptionsMenu does not start progress.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Created with the activity on the main thread, so runnables posted through it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Updates the seek bar and elapsed time from the service and reposts itself every 1000 ms
     * while the service is playing, so the loop ends on its own when playback pauses or stops;
     * syncPlaybackState restarts it.
     */
    private Runnable positionUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00"; the progress bar clamps -1 to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    // With no seek bar, only the time text is updated and the next tick is posted
                    // on currentTimeView.
                    isStateSyncEnabled();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(formatTime(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Toggled on every blink tick, so the time label alternates between visible and invisible.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Makes the elapsed time blink while paused: started on the Paused state, and stopped with the
     * label forced visible on Preparing, Stopped and Playing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        timeBlinkVisible = !timeBlinkVisible;
                    }
                }
            }
    );

    /**
     * Compares with isSamePlaylist, not object identity, so a loaded copy of the same playlist
     * still counts as the one the service plays.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the
     * cache path for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Builds a listening_to text from the item. With a title, non-empty album, artist and year
     * follow in parentheses in that order, then the uri for remote items; for example title
     * "Song", album "Best", artist "Band" gives "Song (Best, Band)". Without a title the uri alone
     * is used.
     */
    private String formatTrackLabel(AudioItem audioItem) {
        String trackLabel = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String trackUrl = audioItem.uri;
                if (trackUrl != null && trackUrl.length() > 0)
                    trackLabel = audioItem.uri;
            } else {
                trackLabel = trackTitle;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    trackLabel += " (";

                    if (hasAlbum) {
                        trackLabel += album;
                        if (hasArtist) trackLabel += ", " + artist;
                        if (hasYear) trackLabel += ", " + year;
                    } else if (hasArtist) {
                        trackLabel += artist;
                        if (hasYear) trackLabel += ", " + year;
                    } else if (hasYear) {
                        trackLabel += year;
                    }

                    trackLabel += ")";
                }

                if (audioItem.isRemote())
                    trackLabel += (!trackLabel.isEmpty() ? " " : "") + audioItem.uri;
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Reacts to AudioService broadcasts only while the service is playing this screen's playlist;
     * everything else is dropped at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; valueOf
                // throws on an unknown name or a null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {

                    // Preparing shows the now-playing text and the pause button and resets the
                    // time to "0:00" with blinking stopped.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped: {

                        // seekBar is nulled in onStop, so a Stopped broadcast looks it up again
                        // before resetting it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop the title line is cleared unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    case Playing: {
                        isTracingEnabled();
                        isStateSyncEnabled();
                        // syncPlaybackState refreshes the time and restarts the position updater
                        // for the new playback.
                        syncPlaybackState();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so per-row state follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when missing.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(formatTime(currentPosition));
                } else {
                    isStateSyncEnabled();
                    final int currentPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(currentPosition));
                }

            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTextSyncEnabled();
                String trackName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while the service is stopped, a non-empty text
                // is blanked unless no_track is shown. For example, stopped with "Song" on screen
                // and new text "Next" leaves the title empty.
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        trackName = "";
                }

                setTrackTitle(trackName);

            } else if (!"com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is
     * started; onStart registers it and onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from Radio252402_PlaylistManager. LOADED and EXPANDED install the manager's
     * playlist as this screen's playlist, reapply the current repeat mode and the stored shuffle
     * mode, and move the player's selection across to the new object.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced: true when the service has no
                // playlist or plays the playlist this screen showed until now.
                boolean playerUsingOldPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Both modes are read before the swap, from the old playlist (or the service, or
                // the defaults), and copied onto the loaded one.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager publishes its result through a static; if it is null, the broadcast
                // changes nothing.
                Playlist loadedPlaylist = Radio252402_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist newPlaylist = playlist;
                    // The label lets break handOver skip handing the new playlist to the service
                    // while still refreshing the list and saving below.
                    handOver:
                    if (audioService != null && newPlaylist != null) {

                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (currentPlaylist != null) {

                            Playlist.prepare();
                            // When the service's playlist equals the new one, no reselection is
                            // needed; only the player state is copied.
                            if (!currentPlaylist.equals(playlist)) {

                                // A service playlist that does not match the new one is left
                                // alone; the list view is still refreshed and the playlist saved.
                                if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                                    break handOver;
                                }

                                // Keep the selection if it still points at the playing item,
                                // otherwise look the playing item up in the new playlist
                                int selIdx = currentPlaylist.getCurrentIndex();
                                // The service playlist's own selection is kept if it still points
                                // at the playing item; otherwise the playing item is looked up in
                                // the new playlist by identity, then by uri. For example, a
                                // playing item found at index 5 makes 5 the new current index.
                                if (selIdx == -1 || !AudioItem.areSame(currentPlaylist.getItem(selIdx), audioService.getCurrentItem())) {
                                    AudioItem current = audioService.getCurrentItem();
                                    if (current != null) {
                                        selIdx = newPlaylist.indexOf(current);
                                        if (selIdx == -1) {
                                            selIdx = newPlaylist.indexOfUri(current.uri);
                                        }
                                    } else {
                                        selIdx = -1;
                                    }
                                }

                                // An index of -1 or out of range leaves the new playlist's own
                                // current index as it is.
                                if (newPlaylist.isValidIndex(selIdx))
                                    newPlaylist.setCurrentIndex(selIdx);
                            }

                            // Copies the service's state so the rows can show it.
                            newPlaylist.playerState = audioService.getState();
                        }

                        audioService.setPlaylist(newPlaylist);

                        audioService.playerType = 3;

                    }

                    refreshPlaylistView();
                    // The loaded playlist is saved back, carrying the modes and selection set
                    // above.
                    savePlaylist();

                    // Points the service at the new object again when it had been on the old
                    // playlist or none.
                    if (playerUsingOldPlaylist) {

                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }

                    isTracingEnabled();
                    isStateSyncEnabled();
                    syncPlaybackState();

                    // A paused service gets the blinking time label back after the swap.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }

                    isAutoResumeEnabled();
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the playlist is rebuilt from resources by the
                // manager.
                expandPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over as for LOADED, except that the playlist is not saved here and the
                // refresh progress is hidden at the end, even when the manager returned no
                // playlist.
                boolean playerUsingOldPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio252402_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist newPlaylist = playlist;
                    handOver:
                    if (audioService != null && newPlaylist != null) {

                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (currentPlaylist != null) {

                            Playlist.prepare();
                            if (!currentPlaylist.equals(playlist)) {

                                // A service playlist that is a different playlist keeps playing
                                // untouched.
                                if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                                    break handOver;
                                }

                                // Keep the selection if it still points at the playing item,
                                // otherwise look the playing item up in the new playlist
                                int selIdx = currentPlaylist.getCurrentIndex();
                                if (selIdx == -1 || !AudioItem.areSame(currentPlaylist.getItem(selIdx), audioService.getCurrentItem())) {
                                    AudioItem current = audioService.getCurrentItem();
                                    if (current != null) {
                                        selIdx = newPlaylist.indexOf(current);
                                        if (selIdx == -1) {
                                            selIdx = newPlaylist.indexOfUri(current.uri);
                                        }
                                    } else {
                                        selIdx = -1;
                                    }
                                }

                                if (newPlaylist.isValidIndex(selIdx))
                                    newPlaylist.setCurrentIndex(selIdx);
                            }

                            newPlaylist.playerState = audioService.getState();
                        }

                        audioService.setPlaylist(newPlaylist);

                        audioService.playerType = 3;

                    }

                    refreshPlaylistView();

                    if (playerUsingOldPlaylist) {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }

                    isAutoResumeEnabled();
                }

                hideRefreshMenu();

            } else if (!"com.mivorio.dev542436.app514676.Radio252402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev542436.app514676.Radio252402.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI, by stopping the refresh progress.
                String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshMenu();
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
            isAutoResumeEnabled();
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The service comes from the binder's serviceRef; audioService may still be null here,
            // which every step below checks.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            isStateSyncEnabled();
            syncPlaybackState();

            // Restores the blinking time label when reconnecting to a paused service that plays
            // this playlist.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that is the same one, the
                // screen adopts the service's object and hands it to the adapter, so selection and
                // state are shared; a different playlist is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAutoResumeEnabled());
                        isAutoResumeEnabled();

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) playlistAdapter.setPlaylist(servicePlaylist);
                    }

                } else {
                    // The service has no playlist yet, so hand it the current one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoResumeEnabled());
                }

                isAutoResumeEnabled();

                // An explicit track from the launch intent wins; otherwise a pending auto-play
                // starts at track 0. Both are consumed here only when a playlist exists.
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

            serviceBound = false;
        }
    };

    /**
     * Reaches the cache service through the same ServiceBinder type as the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // preload("audio_cache.dat") runs before switchTo("Radio252402_cache.dat"), in that
            // order, once the cache service is connected.
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252402_cache.dat");
            isAutoResumeEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheObserver = null;
            isAutoResumeEnabled();
        }
    };

    /**
     * Marks the index as current, then plays only if the adapter returns an item for it and a
     * service reference exists: the service gets this playlist with auto-play off and a play
     * command carrying TRACK_INDEX. Without an item or a service, only the selection changes.
     */
    private void playTrack(int index) {

        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem currentItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            currentItem = (AudioItem) playlistAdapter.getItem(index);
        }

        if (currentItem != null && audioService != null) {

            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the view reference makes syncPlaybackState rewrite the title for the new
            // track.
            trackTitleView = null;

            // If the service is not bound, binding with the same play intent also marks
            // bindingRequested, so onStart will not bind again.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackState();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches the
     * saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the time view up lazily and keeps it for later calls.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The playlist is published to the manager's static before the SAVE command starts, since the
     * manager saves what getCurrentPlaylist holds; the file name matches the one used by load and
     * expand.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.mivorio.dev542436.app514676.Radio252402.PlaylistManager.action.SAVE", null, this, Radio252402_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252402_playlist.json");
        Radio252402_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);

    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent loadIntent = new Intent("com.mivorio.dev542436.app514676.Radio252402.PlaylistManager.action.LOAD", null, this, Radio252402_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252402_playlist.json");
        loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);

    }

    /**
     * Hands the manager an empty playlist with the same name, modes and owner as onCreate builds,
     * plus the four resource array ids to fill it from; with SAVE_AFTER_EXPANDING the result is
     * also written to the playlist file, and PLAYLIST_EXPANDED delivers it.
     */
    private void expandPlaylist() {

        // Uses the application context for the command intent.
        Intent expandIntent = new Intent("com.mivorio.dev542436.app514676.Radio252402.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252402_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Radio252402/radio_playlist_53";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio252402_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252402_track_files);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252402_track_titles);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252402_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252402_track_types);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252402_playlist.json");
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshMenu();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
     * position, then resolves auto-play if the service is connected.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252402));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // The explicit track plays only if the service is stopped, or paused on a different
            // playlist; either way autoPlayTrack is cleared. For example, a service paused on this
            // same playlist is left paused and the request is dropped.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without an explicit track or pending auto-play there is nothing to start.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
            }
            autoPlayPending = false;
        }

    }

    /**
     * Sound files are written to external storage, so setAsRingtone refuses when it is not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android 6.0 the system settings permission does not need a runtime grant, so this
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false,
     * which blocks the ringtone entry and ringtone setting.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request code for the write-settings screen; it must not clash with the 1 to 3 codes used for
     * storage permission.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After the write-settings screen the permission is re-checked with canWriteSettings
        // instead of resultCode; if granted, the stored request continues to the storage
        // permission step, otherwise it is dropped.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != CONTEXT_MENU_ID_NONE && pendingItemIndex != -1)
                        setAsSoundWithPermission(pendingRequestType, pendingItemIndex);
                } else {
                    pendingRequestType = CONTEXT_MENU_ID_NONE;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View target) {
        if (target != null) {
            int viewId = target.getId();
            // Play hands this playlist to the service and starts its current index, or index 0
            // when there is no playlist.
            if (viewId == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);

                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {

                // Previous and next go through the service only when it plays this playlist;
                // otherwise only the local selection moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {

                // Toggles between SEQUENTIAL and SHUFFLE with a toast; a null mode counts as not
                // SEQUENTIAL and becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));

                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new
                // mode; a missing playlist or mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {

                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Priority is the playlist's mode, then the service's, then SEQUENTIAL; the playlist's value
     * is returned as is, even when null.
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
     * Sets the mode on both this playlist and the service's playlist (which may be the same
     * object), then stores its name under PLAYLIST_MODE with a synchronous commit; the mode must
     * not be null, since name() is called on it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist currentPlaylist = null;

        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The service is updated through its setter, the playlist through its field, and the name is
     * committed under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Records the request, then needs the storage permission: if it is missing, either a rationale
     * dialog or a direct system prompt follows, with type as the request code; if it is granted,
     * the sound is set at once and the request cleared.
     */
    private void setAsSoundWithPermission(int type, int index) {

        pendingRequestType = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType still equals type here, so
                                // onRequestPermissionsResult receives the same code.
                                ActivityCompat.requestPermissions(Radio252402.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                // result handled in onRequestPermissionsResult()
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = CONTEXT_MENU_ID_NONE;
                                pendingItemIndex = -1;
                                break;
                            }
                        }

                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = CONTEXT_MENU_ID_NONE;
                        pendingItemIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, dialogListener, cancelListener);


            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                // result handled in onRequestPermissionsResult()
            }
        } else {
            // Maps the request to a RingtoneManager type; other values do nothing.
            switch (type) {
                case (CONTEXT_MENU_ID_RINGTONE): {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case (CONTEXT_MENU_ID_NOTIFICATION): {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case (CONTEXT_MENU_ID_ALARM): {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestType = CONTEXT_MENU_ID_NONE;
            pendingItemIndex = -1;
        }
    }

    /**
     * The request code is the CONTEXT_MENU_ID that asked, so it selects the sound type; the row
     * index comes from pendingItemIndex. The pending request is cleared afterwards for every code,
     * including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case (CONTEXT_MENU_ID_RINGTONE): {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case (CONTEXT_MENU_ID_NOTIFICATION): {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case (CONTEXT_MENU_ID_ALARM): {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = CONTEXT_MENU_ID_NONE;
        pendingItemIndex = -1;
    }

    /**
     * Asks for confirmation, then opens the system write-settings screen for this app; the answer
     * arrives in onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which continues with the
     * stored type and index.
     */
    private void requestWriteSettingsPermission(int type, int index) {

        pendingRequestType = type;
        pendingItemIndex = index;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app's package for the settings screen to
                        // show its toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestType = CONTEXT_MENU_ID_NONE;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = CONTEXT_MENU_ID_NONE;
                pendingItemIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, dialogListener, cancelListener);

    }

    /**
     * Only when the service plays this playlist: sets the title (only if trackTitleView is null),
     * the elapsed time and the play/pause buttons, and restarts the position updater while
     * playing.
     */
    private void syncPlaybackState() {

        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String trackName = audioService.getNowPlayingText();
                    setTrackTitle(trackName);
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps repeated calls from stacking several
                        // update loops.
                        currentTimeView.removeCallbacks(positionUpdater);
                        currentTimeView.postDelayed(positionUpdater, 1000L);
                    }
                }

            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * A null uri counts as not different, so no fetch is attempted for it.
     */
    private boolean differsFromLastBad(String statsUrl) {
        return statsUrl != null && !statsUrl.equals(lastBadUrl);
    }

    /**
     * Clears the running task and pending item at once, then on the UI thread removes the progress
     * dialog, fills the trackInfo fields and shows the info dialog, which onPrepareDialog
     * populates.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {

        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Real statistics are told apart from the shared StreamStats.empty() instance
                    // by identity.
                    if (info instanceof StreamStats && info != StreamStats.empty()) {
                        StreamStats stats = (StreamStats) info;
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is added after a blank line; for example item
                        // title "Station" and song "Tune" give "Station", two line separators,
                        // then "Tune".
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
                        // Online or offline comes from a non-zero status, followed by current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                                getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                        + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator
                                        + getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator
                                        + getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator
                                        + getString(R.string.metadata_bitrate, stats.bitrate)
                        ;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // A null info gives empty artist, album and year, which hides those sections.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = item.description;
                    // Fresh info starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBad(item.uri);

                }
            });

        }

    }

    /**
     * One Toast is reused, so quick repeated toggles replace its text instead of queueing several
     * toasts.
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
     * One preference file holds PLAYLIST_MODE and REPEAT_MODE; the scroll keys use the separate
     * per-activity file from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and a phone when the type is ringtone. Only then is SetRingtoneService started
     * with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int index, int type) {

        if (isExternalStorageMounted()) {
            Playlist thisList = playlist;
            if (thisList != null) {
                AudioItem audioItem = null;
                if (thisList.isValidIndex(index)) {
                    audioItem = thisList.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", thisList.folder);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types map to a name; anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private void updatePlayPauseButtons(boolean playing) {

        // Pause is shown only when playing and the service plays this playlist; in every other
        // case play is shown, so exactly one of the two is visible when both exist.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (!showPause) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Synchronizes the cache states of the playlist's items with the player and the cached files
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute(), since doInBackground reads the playlist, the services and
         * the helpers through it.
         */
        Radio252402 activity;

        /**
         * Runs off the UI thread and returns whether any cache entry changed. With a player it
         * reconciles flags with files, starts queued downloads, stops stale playing states and
         * sets the current item's state; without one it only reconciles flags with files.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;

            Playlist newPlaylist = activity.playlist;
            if (newPlaylist != null && activity.audioCacheService != null) {

                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playerUsesThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player uses another playlist, items are compared against
                    // AudioItem.empty() as the current item.
                    AudioItem current = playerUsesThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;

                            boolean currentEqualsTrack = item.isSameAs(current);
                            if (activity.audioCacheService.hasEntry(itemUri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    // An entry flagged as cached loses the flag when caching is
                                    // off or its file is gone.
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setFlag(itemUri, true);
                                    else
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only with auto-download on, and
                                // only for downloadable, non-live items.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playerUsesThisPlaylist || !currentEqualsTrack)) {
                                    activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's state follows the player: streaming while playing
                            // gives STREAMING, otherwise playing gives PLAYING, paused gives
                            // PAUSED, and any other state leaves the entry untouched through
                            // continue.
                            if (playerUsesThisPlaylist && currentEqualsTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(itemUri, newState);
                                changed = true;

                            }
                        }

                    }

                } else {
                    // Without a player only the cached flags are reconciled; entries whose flag
                    // already matches the file are skipped, so changed is set only when something
                    // was written.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasEntry(itemUri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setFlag(itemUri, true);
                                    else
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;

                            }

                        }

                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only if the task was not cancelled, something
         * changed and the list still exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Keys in the per-activity preference file written by saveScrollPosition.
     */
    private static final String KEY_PLAYLIST_INDEX = "listIndex";
    private static final String KEY_PLAYLIST_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Uses the first fully visible row, or 0 when none is fully visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt(KEY_PLAYLIST_INDEX, listIndex);

                    if (playlist != null) {
                        // Player state and current index are stored only when a playlist exists;
                        // playerState must not be null, since name() is called on it.
                        editor.putString(KEY_PLAYLIST_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }

    }

    /**
     * Scrolls to the saved first row, 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_PLAYLIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Root view of the track-info dialog, created in onCreateDialog.
     */
    private View trackInfoView;

    /**
     * Cached dialog contents, saved and restored so a recreated dialog shows the same info without
     * fetching it again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The running info fetch, or null when none; cleared by showTrackInfo, cancel and onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * The uri of the last stream whose statistics failed with an I/O or parse error; volatile
     * because it is written from the fetch callback and read on the UI thread, and it is saved
     * across recreation.
     */
    volatile String lastBadUrl;

    private void showConfirmDialog(String message, DialogInterface.OnClickListener OKListener, DialogInterface.OnCancelListener cancelListener) {

        // The same listener serves OK and Cancel and tells them apart by the button id; the cancel
        // listener covers back and touches outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, OKListener).setNegativeButton(android.R.string.cancel, OKListener).setOnCancelListener(cancelListener).create().show();

    }

    /**
     * Each entry uses the action constant as its group id and the row position as its item id,
     * which is how onContextItemSelected recovers both. Entries appear only for a valid position,
     * and track info only when the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(CONTEXT_MENU_ID_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);

            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhone())
                contextMenu.add(CONTEXT_MENU_ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                contextMenu.add(CONTEXT_MENU_ID_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                contextMenu.add(CONTEXT_MENU_ID_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                contextMenu.add(CONTEXT_MENU_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);

        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the row position, not an action.
        final int itemIndex = menuItem.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // The group id selects the action; for example Share on row 7 arrives with group 4 and id
        // 7.
        final int groupId = menuItem.getGroupId();
        switch (groupId) {

            case CONTEXT_MENU_ID_TRACK_INFO: {

                if (playlist != null) {

                    AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem != null) {
                        pendingTrackInfoItem = currentItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }

            // Ringtone, notification and alarm need the write-settings permission first;
            // setAsSoundWithPermission then handles storage permission.
            case CONTEXT_MENU_ID_RINGTONE: {

                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(CONTEXT_MENU_ID_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ID_RINGTONE, itemIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ID_NOTIFICATION: {

                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(CONTEXT_MENU_ID_NOTIFICATION, itemIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ID_NOTIFICATION, itemIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ID_ALARM: {

                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(CONTEXT_MENU_ID_ALARM, itemIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ID_ALARM, itemIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ID_SHARE: {

                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            String shareAbout = formatTrackLabel(item);
                            if (shareAbout.length() == 0)
                                shareAbout = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccent));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareAbout);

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

            }

            // Builds a play command for this row and wraps it in a PendingIntent handed to the
            // cache download, so playback starts once the file is cached; a second PendingIntent
            // reloading the saved playlist rides along in the play intent.
            case CONTEXT_MENU_ID_CACHE_THIS_TRACK_AND_PLAY: {

                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play and load intents do not replace each other.
                        int requestCode = RequestCodes.next();
                        Playlist thisList = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (thisList != null) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", thisList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252402_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio252402_PlaylistManager.createLoadIntent(this, "Radio252402_playlist.json");
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With a bound cache service the download starts directly; otherwise
                            // an AUTOPLAY DOWNLOAD command carrying the same PendingIntent is sent
                            // to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Caches without playing; live and non-downloadable items are skipped.
            case CONTEXT_MENU_ID_CACHE_THIS_TRACK: {

                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; otherwise nothing happens.
            case CONTEXT_MENU_ID_CANCEL: {

                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            case CONTEXT_MENU_ID_PLAY:
            case CONTEXT_MENU_ID_PLAY_FROM_CACHE: {
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_MENU_ID_PAUSE: {

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case CONTEXT_MENU_ID_STOP: {

                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // For the current track, playback is stopped before the cache size is zeroed; for
            // other rows only the size is zeroed, which needs the bound cache service. The rows
            // are redrawn only when something changed.
            case CONTEXT_MENU_ID_REMOVE_FROM_CACHE: {

                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(itemIndex), 0);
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
            }

            // Deletes the cached file, directly through the bound service or with a DELETE command
            // to AudioCacheService.
            case CONTEXT_MENU_ID_DELETE_FROM_CACHE: {

                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(item.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group reports the selection as consumed.
        return true;
    }

}
