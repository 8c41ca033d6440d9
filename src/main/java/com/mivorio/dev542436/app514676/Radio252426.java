/*
 * Shows a radio playlist in a RecyclerView, plays its entries through AudioService, and keeps the
 * controls in step with the service through local broadcasts. The playlist is either built at once
 * from resource arrays or loaded and expanded by the Radio252426_PlaylistManager service. The
 * manager passes the list back through its static current-playlist slot, and
 * PlaylistManagerReceiver then installs it, gives it to the service and rebuilds the adapter. The
 * playlist, audioService and the serviceBound, autoPlayTrack and pendingRequestType state are
 * shared by the lifecycle callbacks, the receivers and the click handlers. onStart binds and
 * registers and onStop undoes both, so broadcasts are handled only between them. Context menus
 * start track-info fetches, ringtone setting behind two permission steps, sharing and cache
 * downloads.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The adapter calls back into onItemClick and onCreateItemContextMenu with row positions, and
 * those positions are used directly as indexes into playlist.
 */
public class Radio252426 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    // Private Constants

    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. Preparing PROGRESS_DIALOG
     * starts the background fetch, and TRACK_INFO_DIALOG shows what that fetch produced.
     */
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Context menu group ids. Each menu item uses one of these as its group and the playlist index
     * as its item id, and onContextItemSelected switches on the group. The first three also serve
     * as permission request codes in setRingtoneWithPermission and onRequestPermissionsResult, so
     * they must stay distinct from each other and from WRITE_SETTINGS_REQUEST_CODE.
     */
    private static final int RINGTONE_MENU_BASE = 1;
    private static final int NOTIFICATION_MENU_BASE = 2;
    private static final int ALARM_MENU_BASE = 3;
    private static final int SHARE_MENU_BASE = 4;
    private static final int TRACK_INFO_MENU_BASE = 6;
    private static final int PLAY_WHEN_CACHED_MENU_BASE = 11;
    private static final int DOWNLOAD_MENU_BASE = 12;
    private static final int DOWNLOAD_CANCEL_MENU_BASE = 13;
    private static final int PLAY_MENU_BASE = 14;
    private static final int BUTTON_PLAY_MENU_BASE = 15;
    private static final int BUTTON_PAUSE_MENU_BASE = 16;
    private static final int BUTTON_STOP_MENU_BASE = 17;
    private static final int TOP_PRIORITY_MENU_BASE = 18;
	private static final int CACHE_DELETE_MENU_BASE = 19;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Cache file name that the cache connection switches to right after preloading the shared
	 * cache file.
	 */
	static final String CACHE_FILENAME = "Radio252426_cache.dat";

    /**
     * One file name is given to the manager's load, save and expand intents, so all three work on
     * the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio252426_playlist.json";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev542436.app514676.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev542436.app514676.extra.PLAYER_TYPE";
    /**
     * Written into audioService.playerType, or sent as EXTRA_PLAYER_TYPE, whenever this activity
     * hands the service a playlist or a play request.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Keys in this activity's private preferences. saveListState writes all three, and
     * restoreListPosition reads back only the list index.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Launch-intent extra holding a track index to play once both the list and the service are
     * ready. Its absence is read as -1, meaning nothing to auto-play.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static boolean streamingEnabled = true;

    /**
     * A single static checker is shared by every instance, and isParentReachable asks it about the
     * "material" entry.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from a string-array resource rather than code, so the parent list can
        // change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static parentChecker, using this activity as
        // context.
        return parentChecker.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Swatch colour from onToolbarSwatchReady, applied as the background of the music controls
     * layout.
     */
    private int toolbarColor;


    /**
     * The receiver for all broadcast intents that we care about.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        /**
         * Every action returns early unless the service's playlist is the same list as this one.
         * Broadcasts about a list from elsewhere therefore leave this screen untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {

                // The state extra must be the name of a PlaybackState constant, because it goes
                // through valueOf on the next line.
                String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {

                    // Preparing shows the pause button and resets the progress to zero. It also
                    // stops the blinker and forces the time view visible, since a previous pause
                    // may have left it hidden mid-blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // The seek bar is looked up again here because onStop sets it to null and only
                    // some paths find it again.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only if it is not already the no-track text, so
                        // that message stays on screen after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updatePlaybackUi restarts the once-a-second progressUpdater chain that keeps
                    // the time advancing during playback.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While paused, the blinker toggles the time view's visibility so the frozen
                    // position flashes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Refresh the current item
                RecyclerView recyclerView = Radio252426.this.recyclerView;
                // The whole adapter is refreshed so the row of the current item redraws its play
                // state. recyclerView is assumed to be set, which onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek position extra defaults to 0 when missing. The time text is updated
                // even in layouts that have no seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // If the state is Stopped, clear a now playing text that replaced the "no track" status
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no_track string, so the title line is
                // not left blank by a service that cleared its text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {

                // Error text replaces the title and is recorded in statusText. A null message
                // leaves the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }

            }
        }
    }

    /**
     * The receiver for all broadcast intents from the cache service.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The receiver for all broadcast intents from the ringtone service.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The receiver for all broadcast intents from the playlist manager.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED replace the playlist with the manager's static current playlist.
         * NOT_LOADED starts an expand from resources, and an ERROR carrying ERROR_EXPANDING only
         * collapses the refresh action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is reassigned, so it reflects the old list. It is true
                // only when the service has no list or already holds this one; otherwise the
                // service keeps whatever other list it has.
                final boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Loaded lists keep the current repeat mode (OFF without a list) and shuffle
                // mode, overriding whatever values the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The list comes from a static slot that the manager fills. If it is null, nothing
                // on this screen changes.
                Playlist loadedPlaylist = Radio252426_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs first so the new list picks up the service's current index and
                    // player state. setupList then builds rows from those values and may
                    // auto-play, and savePlaylist writes the result back to the file.
                    syncPlaylistWithService(playlist);
                    setupList();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    // After the swap, the controls are refreshed. If the service is paused on this
                    // list, the blinker restarts because its old state belonged to the previous
                    // list object.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (Radio252426.this.blinker != null) {
                                Radio252426.this.blinker.start();
                            }
                        }
                    }

                }
            } else if ("com.mivorio.dev542436.app514676.Radio252426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list was found, so the list is expanded again from the resource
                // arrays through refreshPlaylist.
                refreshPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like LOADED, but without calling savePlaylist, because refreshPlaylist
                // already asked the manager to save after expanding.
                final boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio252426_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // The refresh action collapses even when the manager's list is null, so the
                // spinner does not stay up after a finished expand.
                hideRefreshAction();
            } else if ("com.mivorio.dev542436.app514676.Radio252426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.Radio252426.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                // causes a UI change.
                String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * Each field is non-null exactly while its receiver is registered. onStart creates and
     * registers it only when the field is null, and onStop unregisters it and clears the field,
     * which prevents double registration.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;


    @Override
    public void onPause() {
        // Saves the list scroll position and player state on every pause. It also clears the
        // configChanging flag that onRetainCustomNonConfigurationInstance sets.
        super.onPause();

        saveListState();

        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Undoes onStart. It saves an expandable list, cancels the cache task, stops the blinker,
        // unbinds and unregisters, and finally drops the cached views so later lookups search the
        // layout again.
        super.onStop();

        if (playlistIsExpandable) {
            // The save is skipped while the manager reports that it is saving or expanding, so
            // this stop does not issue a second save next to that work.
            if (!Radio252426_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }

        // Both binding flags are reset so that the next onStart issues a fresh bindService.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
            // Removes pending progressUpdater posts from the time view's queue, which
            // updatePlaybackUi uses to schedule it.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // trackTitleView set to null makes updatePlaybackUi rewrite the title on its next call,
        // and setTrackTitle finds the view again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A fetch still running for the dialog is cancelled so its callback no longer reaches this
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }


    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start, so a change made elsewhere while
        // this screen was stopped is picked up.
        streamPreference = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested stops a second bindService call while the first is still
        // connecting, before onServiceConnected sets serviceBound.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, Radio252426.this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // With LocalBroadcastManager, an intent matches only if all its categories are in the
        // filter. Adding CATEGORY_DEFAULT lets intents with or without that category through.
        if (audioServiceReceiver == null) {
            // It's OK to create the receiver and filter once, even if the context changes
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
            // It's OK to create the receiver and filter once, even if the context changes
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // It's OK to create the receiver and filter once, even if the context changes
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252426.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252426.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252426.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Has an effect only when audioService is set and holds this list. On a first start the
        // real refresh therefore happens in onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes everything onCreate reads back on recreation: the pending fetch item, the last
        // failing URI, the dialog flag and scroll, the info fields, the refresh flags and the
        // status text.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACKINFO, pendingItem);
        }

        outState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SAVED_SHOWING_TRACKINFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog shows.
        // Otherwise no offset is stored, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACKINFO_DESCRIPTION, trackInfoDescription);

        // refreshPending is stored under the START_PROGRESS key and needRefreshAction under the
        // EXPAND_ACTION key. onCreate reads them with the same pairing.
        outState.putBoolean(SAVED_START_PROGRESS, refreshPending);
        outState.putBoolean(SAVED_EXPAND_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistIsExpandable);

        outState.putString(SAVED_STATUS_TEXT, statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list, the manager's stored status picks the next step. EXPANDED
        // expands again, SAVED loads the file if it is at most a day old, and any other status
        // leaves the list alone.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252426_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. TRACK_INFO_DIALOG fills the views from the trackInfo fields,
        // and PROGRESS_DIALOG starts the fetch whose result later opens TRACK_INFO_DIALOG.
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title falls back to the track_has_no_title text.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView field = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // For artist, album, year, shoutcast and description alike, heading, divider
                    // and text are hidden together when the value is null or empty. They are shown
                    // with the text otherwise.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (field != null) field.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (field != null) {
                            field.setText(trackInfoArtist);
                            field.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    field = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (field != null) field.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (field != null) {
                            field.setText(trackInfoAlbum);
                            field.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    field = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (field != null) field.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (field != null) {
                            field.setText(trackInfoYear);
                            field.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (field != null) field.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (field != null) {
                            field.setText(trackInfoShoutcast);
                            field.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    field = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (field != null) field.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (field != null) {
                            field.setText(trackInfoDescription);
                            field.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text has been laid
                            // out. trackInfoScrollY comes from saved state, or is 0 after
                            // showTrackInfo resets it.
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
                }
                break;

            // Three paths, each ending in showTrackInfo. Live streams use StreamInfoTask2 for
            // server stats, bundled assets use AssetInfoTask on an asset file descriptor, and
            // everything else uses StreamInfoTask on the URI.
            case PROGRESS_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Get stream info
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {

                                @Override
                                public void onStreamStats(StreamStats result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Only IO and parse failures are remembered as lastBadHtml.
                                    // Other error codes leave it alone, so the same URI is fetched
                                    // again next time.
                                    if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                        lastBadHtml = uri;
                                    }
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(PROGRESS_DIALOG);
                                    Toast.makeText(Radio252426.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            };
                            StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // Got these before, don't need to do it again
                            showTrackInfo(item, StreamStats.empty());
                        }
                        return;
                    }
                    // Kept in pendingItem so onSaveInstanceState can store it while the fetch
                    // runs, and cleared when showTrackInfo delivers the result.
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            showTrackInfo(item, result);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;

                            // Check if this track is in a subfolder
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamStats.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item there is nothing to fetch. The removal is posted, so it
                // runs after onPrepareDialog has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being torn down for a configuration change. onPause sets it
        // back to false.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252426_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the event name from the type string. For example, "Radio" lowercased plus "_event"
     * gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        String typeName = "Radio";
        String eventName = typeName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Cached title view. Null means the next setTrackTitle looks it up, and it also tells
     * updatePlaybackUi to rewrite the title.
     */
    private TextView trackTitleView;

    /**
     * Last text given to setTrackTitle. It is kept across recreation through the instance state
     * and compared with the no_track string by the service receiver.
     */
    private String statusText;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_EXPAND_ACTION = "NeedRefreshAction";
    private static final String SAVED_START_PROGRESS = "StartProgressWhenActionReady";

    private static final String SAVED_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACKINFO_DESCRIPTION = "TrackInfoDescription";

    private static final String SAVED_TRACKINFO_SCROLLY = "TrackInfoScrollY";

    private static final String SAVED_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String SAVED_GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";

    static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * -1 means not yet read. onCreate fills it from AppInfo, and it is then passed along when the
     * app name is looked up for share text.
     */
    int appAccentColor = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private Toast toast = null;

    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Filled by showTrackInfo, rendered by onPrepareDialog and kept in the instance state so a
     * recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. The context menu sets it before showDialog, and the
     * result, an error or a cancel clears it.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Written from task callbacks and read when the next fetch starts. volatile makes each write
     * visible to any thread that reads it later.
     */
    volatile String lastBadHtml;

    private boolean configChanging;

    /**
     * True when the list comes through the playlist manager. It decides whether onStop saves the
     * list and whether onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    private MenuItem refreshItem;
    /**
     * refreshPending records a show request made before the menu existed. needRefreshAction
     * decides whether the refresh item stays in the menu at all.
     */
    private boolean refreshPending;
    private boolean needRefreshAction;

    private LocalBroadcastManager localBroadcastManager;

    boolean showingTrackInfo;

    private boolean cacheBound;

    private AudioCacheService cacheService;

    /**
     * A task to check cache states in the background.
     */
    private CacheSyncTask cacheTask;

    /**
     * The ringtone request carried across permission dialogs and screens. Both are reset to -1
     * once the request finishes, is refused or is dropped.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    private PlayerType streamPreference = PlayerType.STREAM;




    /**
     * These flags decide both whether the matching context menu items are added and whether their
     * selection is acted on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOptionVisible = true;



    /**
     * True if the first track should be played once the list is ready.
     */
    private boolean autoPlayPending;

    /**
     * The playlist.
     */
    private Playlist playlist;

    /**
     * The current cache session.
     */
    private TrackInfoLoader cacheSession;

    /**
     * True if we are bound to the audio service.
     */
    private boolean serviceBound = false;

    /**
     * True if we have requested a service bind.
     */
    private boolean serviceBindRequested = false;

    /**
     * The current audio service.
     */
    private AudioService audioService;

    /**
     * The raw service connection.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Takes the service from the binder's weak reference and refreshes the controls. It then
        // reconciles the playlist: an empty service gets this list, and a service already holding
        // the same list has its instance adopted. Last, any pending auto-play runs.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {

            // The binder must be a ServiceBinder, and the reference can yield null, which the
            // checks that follow allow for.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reset and sync the playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example cases: if the service holds nothing or an empty list, this list is
                // installed. If it holds a different list, neither branch runs and the service
                // keeps its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Same playlist
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // See what we need to do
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
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };


    /**
     * The raw cache service connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Preloads the shared cache data, then switches to this activity's own cache file named by
        // CACHE_FILENAME.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {

            cacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
            cacheBound = true;
            cacheService.preload("audio_cache.dat");
            cacheService.switchTo(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cache session belongs to the connection, so it is dropped when the service goes
            // away.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Used to manage playback button visibility.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // The pause button shows only if playback is running on this list. For example,
        // playing=true while the service plays another list still shows the play button.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // play and pause swap visibility, so exactly one of them is visible when both buttons
        // exist in the layout.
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

    /**
     * Returns true if this playlist is currently playing.
     *
     * @return true if this playlist is currently playing
     */
    private boolean isPlayingThisPlaylist() {
        // False when there is no service or no local list. isSamePlaylist also receives the
        // service's list when that list is null.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Get preferences shared by the audio activities.
     *
     * @return preferences
     */
    private SharedPreferences getAudioPreferences() {
        // A preferences file shared by the audio activities. setShuffleMode and setRepeatMode
        // store their mode names in it.
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Constant indicating that there is no value for a seek position.
     */
    static final int NO_SEEK_POSITION = -1;

    /**
     * Returns the shuffle mode; SEQUENTIAL by default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Precedence is the local list's mode first, then the service's mode, then SEQUENTIAL when
        // neither exists.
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
     * Returns the repeat mode applied to a newly loaded playlist.
     */
    private Playlist.RepeatMode getRepeatModeDefault() {
        // A null playlist or a null repeat mode both give OFF.
        return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Set the shuffle mode, remember it and optionally show a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Updates the local list and the service's list, which may be the same object. It stores
        // the mode name under PLAYLIST_MODE with a synchronous commit and toasts only a non-empty
        // message.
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
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Set the repeat mode, remember it and optionally show a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // Repeat mode goes through the service's setter, then onto the local list, and is
            // stored under REPEAT_MODE.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Show a short toast, reusing the same toast each time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused and its text replaced. Rapid toggles therefore update one
            // message instead of queueing several.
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
     * Check whether an HTML info task will start, depending on whether the URI has changed.
     *
     * @param html the URI
     * @return true if the HTML has changed since the last bad html
     */
    private boolean isNewHtml(String html) {
        // Null gives false, so there is no fetch. Any URI other than the last failing one gives
        // true.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Returns true if the cached file for the given name exists.
     */
    private boolean isCacheFilePresent(String fileName) {
        // Needs a bound cache service and a non-empty name. It checks whether the file exists on
        // disk at the service's cache path for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Use a generic handler for UI operations.
     */
    private final Handler handler = new Handler();

    /**
     * Runnable to continuously update the progress bar and time.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the position from the service. A position of -1 shows "0:00". The updater
            // reposts itself one second later only while the service reports it is playing, so
            // pausing ends the chain.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes onto the seek bar's queue here, while the no-seek-bar
                        // branch uses currentTimeView's queue.
                        seekBar.postDelayed(Radio252426.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(Radio252426.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Get the playlist if it exists.
     */
    private void loadPlaylist(long expiryMillis) {
        // Asks the manager to load the saved file no older than expiryMillis. The answer comes
        // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252426.PlaylistManager.action.LOAD", null, Radio252426.this, Radio252426_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillis);
        startService(intent);
    }

    /**
     * Save the playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252426.PlaylistManager.action.SAVE", null, Radio252426.this, Radio252426_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // The intent carries only the file name. The list itself goes through the manager's static
        // slot, so it has to be placed there before the service starts.
        Radio252426_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the current track if it is the same list.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // With no service list, the new list is simply installed. If the service holds an
        // unrelated list, this returns without touching the service. For the same list in a
        // different object, it finds the service's current item in the new list and copies the
        // service's state before installing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only if it points at the service's
                    // current item. Otherwise the item is searched in the new list, by item and
                    // then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the playing item's URI sits at position 3 of the new list
                            // as a different object. indexOf gives -1 and indexOfUri gives 3, so 3
                            // becomes the current index.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Clears the fetch state on the caller's thread and posts the rest to the handler's thread.
     * That part closes the progress dialog, fills the info fields and opens TRACK_INFO_DIALOG.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo tags) {
        final StreamStats stats = tags instanceof StreamStats ? (StreamStats) tags : null;
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String title;
                    String info;
                    // Stats count as absent when tags is not a StreamStats or is the same object
                    // as StreamStats.empty(). The title is then the item title alone and the info
                    // text is empty.
                    if (stats == null || stats == StreamStats.empty()) {
                        title = item.title;
                        info = "";
                    } else {
                        String br = System.getProperty("line.separator");
                        // The info text is five lines joined by the platform line separator:
                        // online or offline status, current and unique listeners, peak, maximum
                        // and bitrate.
                        info = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + br + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + br
                                + getString(R.string.metadata_peak_listeners, stats.peakListeners) + br
                                + getString(R.string.metadata_max_listeners, stats.maxListeners) + br
                                + getString(R.string.metadata_bitrate, stats.bitrate);
                        if (stats.getSongTitle().length() > 0) {
                            // A non-empty song title is placed under the station title after a
                            // blank line.
                            title = item.title + br + br + stats.getSongTitle();
                        } else {
                            title = item.title;
                        }
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = info;
                    // Artist, album and year come from the tags when present and become "" when
                    // tags is null.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so a freshly fetched dialog opens at the top.
                    // Only a restored dialog uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Save the current state of the list.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1, where no row is fully visible (for example an empty list), is stored as 0. The
            // player state and current index are also written whenever a playlist exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Update the playback UI.
     */
    private void updatePlaybackUi() {

        // Acts only when the service plays this list. The title is rewritten only if
        // trackTitleView was cleared, and a position of NO_SEEK_POSITION shows "0:00".
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTime(position != NO_SEEK_POSITION ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // The pending updater is removed before reposting, so repeated calls do
                        // not start two chains that each tick once a second.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Create a list of items and start playback if ready.
     */
    private void setupList() {

        // Creates the adapter on first use and later only swaps its playlist. It then restores the
        // scroll position and runs any auto-play.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252426));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // An auto-play starts only if the service is stopped, or paused on a different
                // list. If the service is paused on this list, it is left for the user to resume.
                // autoPlayTrack is reset either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // autoPlayPending is cleared only when both the list and the service exist, so a
            // request made before binding survives until onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Play a track immediately.
     *
     * @param index the index of the track in the playlist
     */
    private void playTrack(int index) {
        // Sets the current index, then takes the item from the adapter. If the item or the service
        // is missing, nothing is sent, though the index has already moved.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Schedule the track for play
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            // The play action and the index go to the service as a started command. This is the
            // same intent used for binding when the service is not yet bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio252426.this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Setting trackTitleView to null makes the following updatePlaybackUi or state
            // broadcast rewrite the title for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Set before performing an action when we know we are playing something from the list.
     */
    private int autoPlayTrack = -1;

    /**
     * Restore the current state of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top row when nothing has been saved.
            int position = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // True when no TelephonyManager is returned or the phone type is anything but
        // PHONE_TYPE_NONE. Devices reporting PHONE_TYPE_NONE give false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns true if the app may change system settings.
     */
    private boolean canWriteSettings() {
        // Before Android M there was no runtime write-settings grant, so older versions count as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Show the refresh action if possible.
     */
    private void showRefreshAction() {
        // With no menu item yet, the request is remembered in refreshPending. onCreateOptionsMenu
        // then calls this again once refreshItem exists.
        if (refreshItem == null) {
            refreshPending = true;
        } else {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
    }

    /**
     * Hide the refresh action if possible.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even when the menu item is missing, so a remembered show request does not reopen
        // the spinner later.
        refreshPending = false;
    }

    /**
     * Launch the expand intent.
     */
    private void refreshPlaylist() {
        // Puts an empty named list, with its modes and owner class, into the manager's static
        // slot. It then passes the four resource array ids, and the manager expands, saves and
        // broadcasts PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252426.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252426_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio252426/radio_playlist_68";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        // Repeat is OFF here, but the EXPANDED handler replaces it with the current repeat mode
        // once the list comes back.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio252426_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252426_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252426_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252426_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252426_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner is requested right away and collapsed by the EXPANDED broadcast or an
        // ERROR_EXPANDING status.
        showRefreshAction();
    }

    /**
     * The indicator for the time count blinker.
     */
    private boolean blinkVisible = false;

    /**
     * The time count text view if current.
     */
    private TextView currentTimeView;

    /**
     * The blinker.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the flag and then flips it. The flag starts false, so the first
            // tick hides the time, the second shows it, and so on.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Set the current time text field, if available in the current UI mode.
     *
     * @param timeText the time text to set
     */
    private void setCurrentTime(String timeText) {
        // Looks the view up lazily. In a layout without the time view the call does nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Set the title text field, if available in the current UI mode.
     *
     * @param titleText the title text to set
     */
    private void setTrackTitle(String titleText) {
        // statusText is recorded even when the layout has no title view, so the text still
        // survives recreation.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Convert a ringtone type into a name.
     *
     * @param type the ringtone type (RingtoneManager.TYPE_*)
     * @return the name of the type
     */
    private String getRingtoneTypeName(int type) {
        int resId;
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
                // Any type other than the three RingtoneManager constants throws
                // IllegalArgumentException. The callers in this class pass only those three.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Set a ringtone or sound.
     *
     * @param itemIndex   the index of the item to set
     * @param ringtoneType the type to set
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        // Checks in order: storage mounted, a playlist, a valid index, not a live stream, and
        // phone service for the ringtone type. The first failure shows a long toast, and success
        // starts SetRingtoneService with the item, the folder and the type.
        if (isExternalStorageMounted()) {
            Playlist list = playlist;
            if (list != null) {
                AudioItem item = list.isValidIndex(itemIndex) ? list.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }


                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", list.folder);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Show a confirmation dialog with the given message.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument. The
        // cancel listener covers the back key and touches outside the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Set a ringtone once the storage permission is granted.
     *
     * @param requestCode the request code (the context menu group)
     * @param itemIndex   the index of the item to set
     */
    private void setRingtoneWithPermission(int requestCode, final int itemIndex) {

        // The request is stored first, so the rationale dialog and onRequestPermissionsResult can
        // finish it after the permission prompt.
        pendingRequestType = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is the stored menu group, so
                                // onRequestPermissionsResult can map the answer back to the
                                // ringtone type.
                                ActivityCompat.requestPermissions(Radio252426.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Take this as a request not to set the ringtone
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(Radio252426.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        }
        // Reached only with storage permission already granted. It dispatches on the group and
        // then clears the pending request.
        switch (requestCode) {
            case RINGTONE_MENU_BASE:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_MENU_BASE:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_MENU_BASE:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Ask the user to allow changing system settings before setting a ringtone.
     *
     * @param requestCode the request code (the context menu group)
     * @param itemIndex   the index of the item to set
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemIndex) {

        // Stores the request, then offers the system write-settings screen for this package.
        // onActivityResult re-checks the grant and continues into setRingtoneWithPermission.
        pendingRequestType = requestCode;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                Uri uri = Uri.parse("package:com.mivorio.dev542436.app514676");
                                settingsIntent.setData(uri);
                                startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Take this as a request not to set the ringtone
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings result is handled here. The request continues only if permission
        // is now granted and both pending values are set; a refusal drops it. super is called in
        // every case.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant sets the ringtone with the stored index. The pending request is cleared
        // afterwards in every case, including denial and codes passed on to super.
        switch (requestCode) {
            case RINGTONE_MENU_BASE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_MENU_BASE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_MENU_BASE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        // -1 means no swatch, so the controls keep their background. The colour still goes to
        // applyToolbarColor, where -1 means use the theme.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(color);
    }


    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Apply the toolbar color.
     *
     * @param toolbarColor the color selected for the toolbar
     */
    private void applyToolbarColor(int color) {
        // For -1, the text colour comes from the toolbar theme. If no such theme exists, textColor
        // keeps its previous value. The accent colour is derived from that text colour.
        if (color == -1) {
            // Get the text color from the theme, based on one of the toolbar themes.
            int toolbarThemeResId = ThemeUtils.getThemeResId(Radio252426.this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(Radio252426.this, toolbarThemeResId);
                // Get the list title color from the theme
                textColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            textColor = color;
        }

        accentColor = textColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(Radio252426.this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(Radio252426.this, toolbarThemeResId);
            // Adjust the accent color as needed
            accentColor = ThemeUtils.getAccentColor(themedContext, textColor);
        }

        // Apply the correct text color to the text fields appropriate to the theme
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // The play, pause and stop icons are tinted with SRC_IN, and the title and time text take
        // the same colour.
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service and sends its current index, or 0
                    // without a list. This also takes the service away from another list it may
                    // have been playing.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio252426.this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Radio252426.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio252426.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While this list is playing, prev and next go through the service. Otherwise only
                // the local current index moves and the rows redraw, with no playback started.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Radio252426.this, audioService.getClass()));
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Radio252426.this, audioService.getClass()));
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
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A null mode counts as
                // OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Ensure that the external storage is writable.
     *
     * @return true if the external storage is writable; false otherwise
     */
    private static boolean isExternalStorageMounted() {
        // Only the exact MEDIA_MOUNTED state counts. A read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The display rotation at startup.
     */
    private int rotation = -1;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateItemContextMenu. An id of -1 marks an
        // item this class did not add, which goes to super.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // The group picks the action. Handled groups return true, and unknown groups go to super.
        switch (groupId) {

            case TRACK_INFO_MENU_BASE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Setting pendingItem before showDialog is what makes onPrepareDialog
                        // start the fetch for this item.
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            case RINGTONE_MENU_BASE:
                if (ringtoneAllowed) {
                    // Write-settings access is checked first, where the platform requires it.
                    // Storage permission is handled next inside setRingtoneWithPermission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_MENU_BASE, itemId);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_MENU_BASE, itemId);
                    }
                }
                break;

            case NOTIFICATION_MENU_BASE:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_MENU_BASE, itemId);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_MENU_BASE, itemId);
                    }
                }
                break;

            case ALARM_MENU_BASE:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_MENU_BASE, itemId);
                    } else {
                        requestWriteSettingsPermission(ALARM_MENU_BASE, itemId);
                    }
                }
                break;

            case SHARE_MENU_BASE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The share text is built from the item's title, artist, album and
                            // year, plus its URI for remote items.
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

            case PLAY_WHEN_CACHED_MENU_BASE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Build the intent that plays the track once it is downloaded
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252426_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent that reloads the saved playlist
                        // file, alongside the index, player type, playlist id, manager prefix and
                        // optional title.
                        Intent loadIntent = Radio252426_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise a DOWNLOAD intent carries the same PendingIntent, with
                            // AUTOPLAY set to true.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case DOWNLOAD_MENU_BASE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only downloadable, non-live items are queued. The unbound path sends
                    // AUTOPLAY false so the file is cached without playing.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case CACHE_DELETE_MENU_BASE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // The cache entry is deleted directly when the service is bound, or
                            // through a DELETE intent otherwise.
                            cacheService.delete(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case DOWNLOAD_CANCEL_MENU_BASE:
                // Cancelling needs a bound cache service; without one the selection has no effect.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case PLAY_MENU_BASE:
            case BUTTON_PLAY_MENU_BASE:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case BUTTON_PAUSE_MENU_BASE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this list and the chosen
                    // index is its current item.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio252426.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case BUTTON_STOP_MENU_BASE:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio252426.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case TOP_PRIORITY_MENU_BASE:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    boolean changed = false;
                    // For the current item, playback stops and its cache size is set to 0. For any
                    // other item, only the size changes, and only with a bound cache service. Rows
                    // redraw when something changed.
                    if (isCurrent) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int id) {
        // No items are added for an invalid index. The track-info entry needs a non-null item, and
        // the ringtone entry also needs phone service.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(TRACK_INFO_MENU_BASE, id, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(RINGTONE_MENU_BASE, id, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
                menu.add(NOTIFICATION_MENU_BASE, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) menu.add(ALARM_MENU_BASE, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) {
                menu.add(SHARE_MENU_BASE, id, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls are inflated and wired before any lookups, and saved
        // state is read before the playlist decision. onServiceConnected later hands whatever list
        // exists to the service.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252426_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Audio player widgets
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id it has in its own layout instead of taking
            // a new one.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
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

        if (appAccentColor == -1) {
            appAccentColor = AppInfo.getAccentColor(this);
        }

        boolean gotData = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACKINFO);
            // gotData becomes true when the dialog was open or a fetch was pending. That makes the
            // playlist load below use a maximum age of 0 instead of a day.
            gotData = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACKINFO);
            if (pendingItem != null) {
                gotData = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(SAVED_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_EXPAND_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);

        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // If we were launched by a notification, set the autoplay track if present
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

       // If the manager is already loading or expanding, no new request starts. That work's
       // broadcast delivers the list instead.
       if (!Radio252426_PlaylistManager.isLoadingOrExpanding(Radio252426.this)) {

            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio252426_track_types,
                    R.array.Radio252426_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Get an expanding playlist
                loadPlaylist((!showingTrackInfo && !gotData) ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, so
                // it is ready before the service connects.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio252426/radio_playlist_68";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Radio252426_track_files,
                        R.array.Radio252426_track_titles,
                        R.array.Radio252426_track_descriptions,
                        R.array.Radio252426_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                // Create the adapter
                setupList();
            }

        } else {

            // We have an incomplete playlist
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags. A recreated activity keeps the values
                // restored from its bundle.
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio252426_track_types,
                        R.array.Radio252426_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Radio252426_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display;

        display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the text colour from the toolbar theme, since no swatch has arrived yet.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is either forced onto the toolbar with its icon or removed from the menu.
        if (shareOptionVisible) {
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

        // refreshItem is captured here, and a show request remembered in refreshPending runs now
        // that the item exists. Without needRefreshAction, the item is removed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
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

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater inflater;
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {

            // Created once per id until removeDialog. trackInfoView is kept for onPrepareDialog,
            // and both OK and cancel clear showingTrackInfo so it is not restored later.
            case TRACK_INFO_DIALOG:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                return dialog;

            case PROGRESS_DIALOG:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, but only while a task exists.
                // A later showDialog then creates a fresh dialog and runs onPrepareDialog again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items count as handled only when a playlist exists.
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

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio252426.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                handled = true;
                String nowPlayingText = "";
                // When the service has a current track, its now-playing text is used unless it is
                // the no_track string. A remote item's URI is appended after a space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sharingIntent);
                break;

            case R.id.goto_current_track:
                handled = true;
                // This item only shows the no_current_track toast.
                Toast.makeText(Radio252426.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so setupList can restore it when
                // the new list arrives.
                saveListState();
                handled = true;
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;


            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Return a UI-friendly text description for an audio item.
     *
     * @return a UI-friendly text description
     * <p/>
     * <p>This method is called in the UI thread.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A
        // remote item adds a space and its URI, and an item with no title uses the URI alone. The
        // result is always placed in the listening_to string, so a null item gives that string
        // with "".
        String text = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean gotTitle = title != null && title.length() > 0;
            boolean gotArtist = artist != null && artist.length() > 0;
            boolean gotAlbum = album != null && album.length() > 0;
            boolean gotYear = year != null && year.length() > 0;
            if (gotTitle) {
                text = title;
                if (gotArtist || gotAlbum || gotYear) {
                    text += " ("; // Space before parentheses
                    if (gotArtist) {
                        text += artist;
                        if (gotAlbum) text += ", " + album;
                        if (gotYear) text += ", " + year;
                    } else if (gotAlbum) {
                        text += album;
                        if (gotYear) text += ", " + year;
                    } else if (gotYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    // Append the URI
                    text += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }

        }
        return getString(R.string.listening_to, text);

    }

    /**
     * Brings the cache states of the playlist items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, cache service and audio service the task reads. It must be
         * set before the task runs.
         */
        Radio252426 activity;

        /**
         * Walks the playlist in the background, stopping early if cancelled. It matches each cache
         * entry against the files on disk and queues downloads when auto-download is on. It also
         * makes play states agree with the service, and returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list, the comparison item is AudioItem.empty(). Play states are
                    // only written when isCurrentPlaylist is also true.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached entry whose file is missing, or whose cache is
                                    // disabled, loses its cached flag. A DOWNLOADED entry that is
                                    // not flagged gets the flag when its file exists, and is reset
                                    // to NONE otherwise.
                                    if (!(storageReady && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playState;
                                // The current item becomes STREAMING or PLAYING while the service
                                // plays, or PAUSED when it is paused. A stopped service leaves the
                                // entry as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flag and DOWNLOADED state are reconciled
                    // with the disk. No downloads start and no play states change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows redraw only when the task was not cancelled and reported a change.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
