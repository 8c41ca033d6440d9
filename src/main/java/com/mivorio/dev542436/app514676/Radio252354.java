package com.mivorio.dev542436.app514676;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click and context-menu listener for the list; setupPlaylistAdapter
 * passes this instance to PlaylistAdapter for those callbacks.
 */
public class Radio252354 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Looked up in onCreate; its adapter is only created by setupPlaylistAdapter, so getAdapter()
     * returns null until a playlist has been installed.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by restoreScrollPosition and saveListState to move to and record the "listIndex" row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, a failed load triggers an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.Radio252354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before this.playlist is replaced, so it compares the service's playlist
                // with the old local one; it is also true when the service has no playlist yet.
                // Moving it below the assignment would compare against the new playlist instead.
                final boolean playing = playbackService != null && (playbackService.getPlaylist() == null || playbackService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read from the old playlist and copied onto the loaded one below,
                // so a shuffle or repeat choice made earlier survives the reload.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // The manager hands over its result through a static current-playlist slot, not
                // through the broadcast intent.
                final Playlist loadedPlaylist = Radio252354_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Radio252354.this.playlist = loadedPlaylist;
                    Radio252354.this.playlist.repeatMode = repeatMode;
                    Radio252354.this.playlist.shuffleMode = shuffleMode;

                    // Runs after the assignment above, so inside syncServicePlaylist this.playlist
                    // and the argument are the same object.
                    syncServicePlaylist(Radio252354.this.playlist);

                    // Creates the adapter on the first load or swaps the playlist into the
                    // existing one, then restores the scroll position and may consume a pending
                    // auto-play index.
                    setupPlaylistAdapter();

                    // Writes the freshly loaded playlist back through the manager's SAVE action;
                    // the expanded branch below skips this because its EXPAND request already
                    // asked for SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // When the service was idle or held the old copy of this playlist, it is
                    // switched to the new object; 3 is the same player type put into the
                    // PLAYER_TYPE extras elsewhere in this class.
                    if (playing) {
                        playbackService.setPlaylist(playlist);
                        playbackService.playerType = 3;
                    }

                    // Refreshes title, time and buttons now that isPlayingCurrentPlaylist compares
                    // against the new playlist.
                    updatePlaybackUi();

                    // A service paused on this playlist gets the blinking time display, the same
                    // as after binding in onServiceConnected.
                    if (playbackService != null && isPlayingCurrentPlaylist() && playbackService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev542436.app514676.Radio252354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Falls back to expanding the playlist from the resource arrays; the
                // PLAYLIST_EXPANDED branch then installs the result.
                expandPlaylist();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same before-replacement check and mode carry-over as the PLAYLIST_LOADED branch.
                final boolean playing = playbackService != null && (playbackService.getPlaylist() == null || playbackService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                final Playlist loadedPlaylist = Radio252354_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Radio252354.this.playlist = loadedPlaylist;
                    Radio252354.this.playlist.repeatMode = repeatMode;
                    Radio252354.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio252354.this.playlist);

                    setupPlaylistAdapter();

                    if (playing) {
                        playbackService.setPlaylist(playlist);
                        playbackService.playerType = 3;
                    }
                }
                // Outside the null check, so every EXPANDED broadcast stops the spinner started by
                // expandPlaylist, even when the manager has no playlist to hand over.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev542436.app514676.Radio252354.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra carries a PlaylistStatus constant name; a missing extra is
                // ignored, and an unknown name would make valueOf throw. Only ERROR_EXPANDING
                // reacts, by stopping the refresh spinner.
                final String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service holds this
     * activity's playlist; broadcasts about any other playlist are dropped by the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);

                    // The STATE extra holds a PlaybackState constant name; a null or unknown name
                    // makes valueOf throw.
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing: show the service's now-playing text, switch to the pause
                        // button, stop any blinking and reset seek bar and time to zero before the
                        // new track starts.
                        case Preparing:
                            if (playbackService != null) {
                                setTrackTitle(playbackService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Playing: updatePlaybackUi restarts the once-a-second progress updater
                        // and shows the current position.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);

                            stopBlinking();
                            break;

                        // Paused: the play button returns and the time text blinks until a later
                        // state change stops it.
                        case Paused:
                            updatePlayPauseButtons(false);

                            startBlinking();
                            break;

                        // Stopped: seek bar and time go back to zero, and the title is cleared
                        // unless it already shows the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);

                            stopBlinking();

                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Runs after each state change, whatever the state, so all rows are re-bound.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra goes to the seek bar when one has been looked up and to
                    // the time text in either case; a missing extra reads as 0, shown as 0:00.
                    if (seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        final int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");

                    // A null or empty text becomes the no_track string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        // Keep a cleared title while the player is stopped.
                        if (playbackService != null) {
                            final AudioService.PlaybackState playbackState = playbackService.getState();
                            if (playbackState == AudioService.PlaybackState.Stopped) {
                                if (Radio252354.this.statusText != null && Radio252354.this.statusText.equals(getString(R.string.no_track)) == false) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(statusText);
                }
                else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title; a broadcast without a message
                    // leaves the title unchanged.
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * -1 until onCreate fills it from AppInfo; it is also passed to AppInfo.getAppName for the
     * share-text fallback.
     */
    int appAccentColor = -1;
    /**
     * Cancelled and cleared in onStop, so no cache pass outlives the started state.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all three receivers register on it, so only broadcasts sent through
     * LocalBroadcastManager inside this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The playlist shown on screen. It may differ from the service's playlist;
     * isPlayingCurrentPlaylist compares the two with isSamePlaylist, and when they match
     * onServiceConnected makes this field point at the service's object.
     */
    private Playlist playlist;
    /**
     * Created once by showToast and reused, so a new message replaces the one still on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Static, so one checker is shared by all instances; isParentReachable queries it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean enabled = true;

    /**
     * Request codes passed to requestPermissions; the same values are stored in pendingRequestType
     * and mapped to RINGTONE_TYPE values in setRingtoneWithPermission and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, answered in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Type codes sent to SetRingtoneService and accepted by getRingtoneTypeName. Alarm is 4 here
     * while its permission code is 3, so the two sets of constants cannot be swapped for each
     * other.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * Context-menu group ids. Each entry's item id is the track index, so onContextItemSelected
     * switches on the group and passes getItemId() on as the index.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Window color from the toolbar swatch, applied to the controls' background.
     */
    private int toolbarSwatchColor;
    /**
     * A ringtone request waiting for a permission answer: a REQUEST_PERMISSION code and a track
     * index, both -1 when nothing is pending. Each path that finishes or abandons the request
     * resets both.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Background pass that reconciles the AudioCacheService entry of each track with the files on
     * disk and with the service's playback, returning Boolean true when any entry changed so
     * onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read from the background thread; the task uses its playlist, both services and its
         * cache-file check.
         */
        Radio252354 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // Needs both a playlist and the cache service; with either missing the pass changes
            // nothing and returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per run; with caching disabled each file check below counts as
                // missing.
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.playbackService != null) {
                    // Only tracks of the playlist the service holds can be its current item; for
                    // any other playlist the empty item is compared instead.
                    final boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.playbackService.getPlaylist());
                    final AudioItem currentItem = isSamePlaylist ? activity.playbackService.getCurrentItem() : AudioItem.empty();

                    final int trackCount = activity.playlist.size();
                    for (int ix = 0; ix < trackCount; ++ix) {
                        // Checked before each track so cancel(true) from onStop ends the loop
                        // early; changes already made stay applied.
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem audioItem = activity.playlist.getItem(ix);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasEntry(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Flagged as cached but the file is gone, or caching is off: the
                                // flag is cleared.
                                if (cacheItem.cached) {
                                    final boolean exists = cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (exists == false) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // Downloaded but not flagged: the flag is set when the file
                                    // exists, otherwise the state returns to NONE. Example:
                                    // DOWNLOADED, unflagged, file missing gives NONE and changed
                                    // becomes true.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean exists = cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (exists) {
                                            activity.audioCacheService.setFlag(uri, true);
                                        }
                                        else {
                                            // Reset the state.
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Taken from the item fetched at the top of this iteration, before
                                // the setState calls further down.
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued track is downloaded only if it
                                // is downloadable and not a live stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state left on a track the service is
                                    // not currently playing becomes STOPPED.
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state
                            // continue skips the write.
                            if (isSamePlaylist && isCurrentItem) {
                                final CacheItem.CacheState cacheState;
                                if (activity.playbackService.isPlaying()) {
                                    cacheState = activity.playbackService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.playbackService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }

                                activity.audioCacheService.setState(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound playback service only the file checks run; play states are
                    // left untouched.
                    final int trackCount = activity.playlist.size();
                    for (int ix = 0; ix < trackCount; ++ix) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem audioItem = activity.playlist.getItem(ix);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    final boolean exists = cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (exists == false) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean exists = cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (exists) {
                                            activity.audioCacheService.setFlag(uri, true);
                                        }
                                        else {
                                            // Reset the state.
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                // The changed flag from doInBackground; a cancelled task skips the redraw.
                final Boolean changed = (Boolean)result;
                if (changed) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by its which argument; a
     * back press or outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts and wraps it in the
     * listening_to string. Example: title Song, no album, artist Band, year 1999 gives Song (Band,
     * 1999). A remote item gets a space and its uri appended; without a title only the uri is
     * used, and a null item leaves the inner text empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String buffer = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                buffer = title;

                if (item.isRemote()) {
                    if (buffer.length() > 0) {
                        buffer += " ";
                    }
                    buffer += item.uri;
                }
            }
            else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    buffer = item.uri;
                }
            }
        }

        // The formatted listening_to string is returned even when the inner text is empty.
        return getString(R.string.listening_to, buffer);
    }

    /**
     * Takes a RINGTONE_TYPE value (1, 2 or 4), not a permission code; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final int resource;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                resource = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM_SOUND:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resource);
    }

    /**
     * Routes the control buttons by view id; play, pause and stop need a bound service and do
     * nothing without one.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (playbackService != null) {
                    // The service is first pointed at this playlist, so pressing play switches it
                    // away from any other playlist it held.
                    playbackService.setPlaylist(playlist);
                    playbackService.playerType = 3;

                    final Intent intent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
                    // Starts at the playlist's current index, or at 0 without a playlist.
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (playbackService != null) {
                    startService(new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (playbackService != null) {
                    startService(new Intent(playbackService.getStopAction(), null, this, playbackService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // Previous and next go through the service only when it holds this playlist;
                // otherwise the local cursor moves and the list is re-bound to show it.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(playbackService.getPreviousAction(), null, this, playbackService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(playbackService.getNextAction(), null, this, playbackService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles: SEQUENTIAL switches to SHUFFLE, any other mode switches to SEQUENTIAL,
                // each with a toast.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode.
                switch (getRepeatMode()) {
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
    public void onItemClick(int index) {
        // A negative index means the tap had no adapter position, so it is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor, then plays the adapter's item at that index through the service.
     * Nothing is sent when the adapter or its item is missing or the service is not bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so index must be an adapter position; the cast expects
        // the PlaylistAdapter created in setupPlaylistAdapter.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (playbackService != null) {
                playbackService.setPlaylist(playlist);
                playbackService.playerType = 3;
                playbackService.setAutoPlay(false);

                final Intent intent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi rewrite the title from the
                // service, since it only sets the title while trackTitleView is null;
                // setTrackTitle then looks the view up again.
                trackTitleView = null;

                // Not bound yet: bind with the same intent and let onServiceConnected refresh the
                // UI when the connection arrives.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * View references looked up lazily by the setters that use them; onStop drops the title view
     * and seek bar so they are found again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * serviceBound is set between onServiceConnected and unbind or disconnect; serviceBinding
     * marks a bindService call already made, and onStart skips binding while either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context-menu entries and their handlers: ringtone, notification and alarm
     * entries start off, share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share options item is shown as an action or removed from the menu.
     */
    private boolean shareVisible = true;

    /**
     * Does nothing unless the service holds this activity's playlist. With a current track it
     * shows the position (0:00 when the service reports -1) and, while playing, restarts the
     * progress updater; without one it shows 0:00. The play/pause buttons follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (playbackService != null && isPlayingCurrentPlaylist()) {
            if (playbackService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(playbackService.getNowPlayingText());
                }

                final int currentPosition = playbackService.getPosition();
                final String positionText = currentPosition != -1 ?
                        TimeFormatter.format(currentPosition) :
                        "0:00";
                setCurrentTimeText(positionText);

                if (playbackService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing first keeps a single pending updater however often this runs,
                        // instead of one extra per call.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(playbackService.isPlaying());
        }
    }

    /**
     * Keeps the AudioCacheService taken from the binder and sets cacheBound; disconnecting clears
     * the flag and the track info loader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            // preload runs on the shared audio_cache.dat name before switchTo selects the file
            // named after this activity; the order is kept as written.
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252354_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder)binder;
            playbackService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;

            // Placed after the assignment because updatePlaybackUi reads playbackService.
            updatePlaybackUi();

            if (playbackService != null && isPlayingCurrentPlaylist() && playbackService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles playlists: an empty service receives this playlist; a service already
            // holding the same playlist is adopted, replacing the local object and the adapter's
            // playlist so position and state come from the service. A different non-empty playlist
            // is left alone.
            if (playlist != null && playbackService != null) {
                final Playlist servicePlaylist = playbackService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    playbackService.setPlaylist(playlist);
                    playbackService.playerType = 3;
                    playbackService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    playbackService.playerType = 3;
                    playbackService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-play is consumed here when the service connects after the
                // playlist exists; setupPlaylistAdapter consumes it in the other order. An index
                // wins over autoPlayPending, which plays index 0, and unlike setupPlaylistAdapter
                // this path plays without checking the service's state.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Set while the cache service connection is up.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Runs on the UI thread through postDelayed; each run reads the position once and reposts
     * itself after 1000 ms only while the service is playing, so it stops on its own after a pause
     * or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playbackService != null) {
                // Posts through the seek bar when one has been looked up, otherwise through the
                // time view.
                if (seekBar != null) {
                    final int currentPosition = playbackService.getPosition();
                    // -1 means the service has no position; the time text then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (playbackService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    final int currentPosition = playbackService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (playbackService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Set in onServiceConnected and nulled in onDestroy; code that uses it checks it for null,
     * directly or through isPlayingCurrentPlaylist, because it is null until binding completes.
     */
    private AudioService playbackService;
    /**
     * Hardware volume keys on this screen adjust the music stream.
     */
    private static final int DEFAULT_VOLUME_CONTROL_STREAM = AudioManager.STREAM_MUSIC;

    /**
     * Inflated once in onCreateDialog and reused each time the track-info dialog is prepared.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the dialog's description, saved in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track-info dialog, written by the info callbacks and showTrackInfo before
     * showDialog and saved across recreation; a null or empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last live stream whose stats request ended in an I/O or parse error;
     * isNewMetadata uses it to skip refetching, and it is saved under LastBad7Html.
     */
    volatile String badMetadataHtml;

    /**
     * Track whose info is being fetched; set before the progress dialog is shown, cleared when a
     * result or failure arrives, and saved under GettingTrackInfo.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the starting intent's AutoPlayTrack extra, -1 when none; reset once used.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;
    /**
     * Last text given to setTrackTitle, saved as StatusText and compared with no_track when the
     * player stops.
     */
    private String statusText;

    /**
     * Finds the time view on first use; stays a no-op while the layout has no such view.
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
     * statusText is updated even when the view is missing, so the Stopped check and the saved
     * state still see the text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * refreshMenuItem is the refresh action once the options menu exists; startProgressWhenReady
     * records a spinner request made before that; needRefreshAction keeps the refresh item in the
     * menu for expandable playlists.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;

    private void expandPlaylist() {
        // The expander built here becomes the manager's current playlist before startService, so
        // it is in place when the manager handles EXPAND; the intent names the resource arrays
        // with files, titles, descriptions and types.
        final Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252354.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252354_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252354/radio_playlist_15";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        // Repeat starts OFF while shuffle keeps the current mode; the broadcast handlers restore
        // the previous repeat mode when the result arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio252354_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252354_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252354_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252354_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252354_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252354_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner now, or defers it through startProgressWhenReady when the menu is not
        // built yet.
        setRefreshProgress();
    }

    /**
     * Creates each of the two managed dialogs once; their contents are filled each time they are
     * shown, in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final Dialog dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, which
                                // onPrepareDialog and the saved state depend on.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                return dialog;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(Radio252354.this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running info task, forgets
                        // the item, and removes the dialog so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Radio252354.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * True for a non-null uri other than the one recorded after the last failed stats request.
     * Example: after a parse error on uri A, asking for A again returns false and the dialog opens
     * with empty stats.
     */
    private boolean isNewMetadata(String uri) {
        return uri != null && uri.equals(badMetadataHtml) == false;
    }

    boolean showingTrackInfo;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        final AudioItem audioItem;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the dialog only while showingTrackInfo is set and the view exists;
                // otherwise the previous contents stay.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title falls back to the track_has_no_title text.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each optional section (artist, album, year, stats, description) shows its
                // heading, divider and text together when its field is non-empty and hides all
                // three otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out and
                        // its height is known.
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
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Starts the fetch that matches the item: live streams read stream stats, assets
                // open a file descriptor, and other items read tags from their uri.
                audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose last stats fetch failed is not retried; the dialog opens
                        // with empty stats instead.
                        if (isNewMetadata(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            final StreamInfoCallback callback = new StreamInfoCallback(this, audioItem);
                            final StreamInfoTask2 task = new StreamInfoTask2(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                        else {
                            showTrackInfo(audioItem, StreamStats.empty());
                        }
                    }
                    else {
                        trackInfoItem = audioItem;
                        final TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                // Asset paths are relative to the playlist folder when it has one.
                                // Example: folder radio and uri a.mp3 open radio/a.mp3; a null or
                                // empty folder leaves the uri as it is.
                                String filename = audioItem.uri;

                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                // An asset that cannot be opened still gets a dialog, with title
                                // and description only, posted to the UI thread.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoFailure(this, audioItem));
                                }
                            }
                        }
                        else {
                            final StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else {
                    // No item to describe: the progress dialog is closed and a toast reports that
                    // no info was found.
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoMissing(this));
                    }
                }
                break;
        }
    }

    /**
     * Created with the no-argument constructor during activity construction, so it is bound to the
     * main thread's Looper and its posts run on the UI thread.
     */
    final Handler uiHandler = new Handler();

    /**
     * Finishes a live-stream info request: the task and item are cleared at once, then on the UI
     * thread the progress dialog closes and the dialog fields are filled. Stats that are the
     * StreamStats.empty() instance (compared by reference) give the stream title only; otherwise
     * the song title follows after a blank line and five lines of status, listeners, peak, maximum
     * and bitrate fill the stats section.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";

                    if (stats == null || stats == StreamStats.empty()) {
                        trackInfoTitle = audioItem.title;
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle = stats.getSongTitle().length() > 0 ?
                                audioItem.title + lineSeparator + lineSeparator + stats.getSongTitle() :
                                audioItem.title;

                        // A non-zero status reads as online, zero as offline.
                        String statsText = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        statsText += lineSeparator;
                        statsText += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        statsText += lineSeparator;
                        statsText += getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        statsText += lineSeparator;
                        statsText += getString(R.string.metadata_max_listeners, stats.maxListeners);
                        statsText += lineSeparator;
                        statsText += getString(R.string.metadata_bitrate, stats.bitrate);

                        shoutcast = statsText;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Stream info has no artist, album or year, so those sections are cleared and
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewMetadata(audioItem.uri);
                }
            });
        }
    }

    private TrackInfoLoader trackInfoLoader;

    /**
     * Play and pause are shown alternately: pause only when playing is true and the service holds
     * this playlist, so a service busy with another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist matches with the local one,
     * whatever the play state, so paused and stopped count too.
     */
    private boolean isPlayingCurrentPlaylist() {
        return playbackService != null && playlist != null && playlist.isSamePlaylist(playbackService.getPlaylist());
    }

    /**
     * Empty or null messages are ignored; one toast is created and reused.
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
     * ringtoneType here holds a REQUEST_PERMISSION code (1, 2 or 3). The request is stored in the
     * pending fields; without storage permission a rationale dialog or a direct system request
     * follows, using that same code as the request code so onRequestPermissionsResult can map it
     * back. With permission the code is mapped to a RINGTONE_TYPE, for example 3 to
     * RINGTONE_TYPE_ALARM_SOUND, 4.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
        pendingRequestType = ringtoneType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener rationaleHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code is read from pendingRequestType when the button is
                                // pressed.
                                ActivityCompat.requestPermissions(Radio252354.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the pending request.
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), rationaleHandler, cancelHandler);
                // Returns with the pending fields still set; the permission answer reads
                // pendingItemIndex.
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }

        switch (ringtoneType) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                startSetRingtoneService(itemIndex, RINGTONE_TYPE_RINGTONE);
                break;

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                startSetRingtoneService(itemIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                break;

            case REQUEST_PERMISSION_SET_ALARM_SOUND:
                startSetRingtoneService(itemIndex, RINGTONE_TYPE_ALARM_SOUND);
                break;
        }

        // The request has been handed on, so nothing stays pending.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing service
     * counts as a phone being available.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        return true;
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only and other states count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the fixed name radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type only, a phone is available, toasting
     * the first failure. Only then are item, folder and type handed to SetRingtoneService.
     */
    private void startSetRingtoneService(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (isPhoneAvailable() || ringtoneType != RINGTONE_TYPE_RINGTONE) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen: if the right was granted, the stored request
        // resumes through setRingtoneWithPermission, which may still need storage permission;
        // otherwise it is dropped. Every request code also goes to super.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingRequestType, pendingItemIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request, then asks for confirmation before opening the system screen that manages
     * write-settings access; declining or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingRequestType = ringtoneType;
        pendingItemIndex = itemIndex;

        final DialogInterface.OnClickListener settingHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package data uri opens that screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), settingHandler, cancelHandler);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 is left to super; the other entries dispatch on their group id with the item
        // id as track index and report the selection as handled, while unknown groups also go to
        // super.
        switch (item.getItemId()) {
            case -1: {
                return super.onContextItemSelected(item);
            }

            default: {
                break;
            }
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                // Each sound entry checks its gate, then whether system settings can be written;
                // without that right it asks for it, and the request resumes in onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_SET_RINGTONE, item.getItemId());
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, item.getItemId());
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, item.getItemId());
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, item.getItemId());
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, item.getItemId());
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, item.getItemId());
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // An empty text falls back to listening_to with the app name.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        // Without a bound cache service the deletion goes out as a DELETE intent;
                        // with one it is a direct call. The track uri is the key either way.
                        if (audioCacheService == null) {
                            final Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate codes from RequestCodes.next(): PendingIntents are matched
                        // by request code and intent, not by extras, so reusing a code for the
                        // same action could return an earlier PendingIntent still carrying another
                        // track's extras.
                        final int requestCode = RequestCodes.next();

                        // Play intent sent to AudioService.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        final Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", item.getItemId());
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        // The play intent also carries the manager's action prefix and, below, a
                        // pending LOAD intent for the saved playlist file.
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252354_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        }

                        // Intent to load playlist.
                        final Intent loadIntent = Radio252354_PlaylistManager.createLoadIntent(this, "Radio252354_playlist.json");

                        final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // A null PendingIntent means no play intent could be built, which is
                        // reported with a toast.
                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent with AUTOPLAY and the pending play intent goes
                            // through startService.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheintent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheintent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                cacheintent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                cacheintent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheintent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            final Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_RESUME: {
                // Play and resume share one path: playTrack on the chosen index.
                playTrack(item.getItemId());
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_MENU_GROUP_PAUSE: {
                if (playbackService != null && playlist != null) {
                    // Acts only when the chosen row is the service's current track in this
                    // playlist; pausing any other row does nothing.
                    final boolean isCurrentTrack = playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId());
                    if (isCurrentTrack) {
                        playbackService.playerType = 3;
                        playbackService.setAutoPlay(false);
                        final Intent intent = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_STOP: {
                if (playbackService != null && playlist != null) {
                    // Same current-track condition as pause; other rows are ignored.
                    final boolean isCurrentTrack = playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId());
                    if (isCurrentTrack) {
                        playbackService.playerType = 3;
                        playbackService.setAutoPlay(false);
                        final Intent intent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_RESET: {
                // For the current track playback is stopped first, then its cache size is zeroed
                // if the cache service is bound; for another track only the size is reset, and
                // only with the cache service. The list is re-bound when something changed.
                boolean scheduleChanged = false;

                if (playbackService != null && playlist != null) {
                    final boolean isCurrentTrack = playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId());
                    if (isCurrentTrack) {
                        playbackService.playerType = 3;
                        playbackService.setAutoPlay(false);
                        playbackService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(item.getItemId()), 0);
                        }
                        scheduleChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(item.getItemId()), 0);
                        scheduleChanged = true;
                    }
                    if (scheduleChanged) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        // Remembers the item and shows the progress dialog; onPrepareDialog starts
                        // the matching fetch.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Handled groups fall through to here and report the selection as consumed.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252354_activity_title);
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
        // Class names of possible parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int textColor) {
        // A window color of -1 keeps the controls' background; the text color, or -1, goes on to
        // applyThemeColor.
        if (windowColor != -1) {
            toolbarSwatchColor = windowColor;
            final LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColor(textColor);
    }

    /**
     * Start values used until applyThemeColor runs.
     */
    private int accentColor = 0xDFFFFFFF;
    private int darkAccentColor = 0xDFFFFFFF;

    /**
     * -1 means take the toolbar theme's text color, when that theme attribute is set; any other
     * value is used as given. darkAccentColor comes from ThemeUtils.getAccentColor on the theme,
     * or equals accentColor without it. Play, pause and stop icons are tinted with SRC_IN, which
     * keeps their shape and alpha, and the title and time texts are recolored.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            final int dialogTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (dialogTheme != 0) {
                final Context themeContext = ThemeUtils.getThemedContext(this, dialogTheme);
                int themeColor2 = ThemeUtils.getTextColor(themeContext);
                accentColor = themeColor2;
            }
        }
        else {
            accentColor = themeColor;
        }

        darkAccentColor = accentColor;
        final int dialogTheme2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (dialogTheme2 != 0) {
            final Context themeContext2 = ThemeUtils.getThemedContext(this, dialogTheme2);
            darkAccentColor = ThemeUtils.getAccentColor(themeContext2, accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A named preferences file holding the shuffle and repeat modes; it is separate from this
     * activity's own getPreferences file, which stores the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Writes the mode into the local playlist and directly into the service's playlist (the same
     * object once adopted), persists it under PLAYLIST_MODE with a synchronous commit, and toasts
     * a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final Playlist servicePlaylist;
        if (playbackService != null) {
            servicePlaylist = playbackService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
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
     * Unlike shuffle, the service is updated through its setRepeatMode; the mode is persisted
     * under REPEAT_MODE and a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (playbackService != null) {
            playbackService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds the long-press menu for a valid index only: the header is the track title, or a
        // generic title without the info entry when the item is null. Ringtone also needs a phone;
        // each entry's item id is the index used by onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Toggles the time text between visible and invisible on each BlinkTimer tick; blinkVisible
     * holds the state for the next tick.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks before the time view has been looked up change nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing at all until currentTimeView has been looked up; otherwise it stops the timer
     * and leaves the text visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Finds the seek bar on first use, then sets it and the time text to zero.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Needs the cache service and a non-empty file name; the answer is whether the file exists
        // at the service's cache path.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands the loaded playlist to the service while keeping the service's place in it. A service
     * holding a different playlist is left alone; otherwise the loaded copy gets the service's
     * current index and playback state and replaces the service's playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (playbackService != null && loadedPlaylist != null) {
            final Playlist servicePlaylist = playbackService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign loadedPlaylist to this.playlist first, so this asks whether the
                // service already holds the loaded object.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Keeps the service's index while it still points at the service's current
                    // item; otherwise looks that item up in the loaded playlist, first as an item
                    // and then by uri. Example: index 4 holds another track than the one playing,
                    // which sits at 6 in the loaded list, so the current index becomes 6; only a
                    // valid index is applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playbackService.getCurrentItem())) {
                        final AudioItem currentItem = playbackService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the loaded playlist, where
                // saveListState later stores it as playerState.
                loadedPlaylist.playerState = playbackService.getState();
            }
            // Reached when the service has no playlist or the same one: the service is switched to
            // the loaded object.
            playbackService.setPlaylist(loadedPlaylist);
            playbackService.playerType = 3;
        }
    }

    private void restoreScrollPosition() {
        // Reads listIndex from this activity's own preferences, 0 if never saved, and scrolls
        // there.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // First fully visible row; NO_POSITION, as with an empty list, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playlist's player state name and current index are saved with the
                        // scroll position in one commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the check passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    protected void setContentView() {
        // The base class calls this hook to set the shared audio layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Reads the shuffle mode from the local playlist, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (playbackService != null) {
                shuffleMode = playbackService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The local playlist's repeat mode, or OFF without one. The broadcast handlers copy this onto
     * a freshly loaded or expanded playlist, so a repeat mode chosen earlier is carried over.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    private void setupPlaylistAdapter() {
        // Called before a list view exists, it does nothing.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with the radio row layout; later calls only swap the
            // playlist into it.
            recyclerView.setAdapter(new PlaylistAdapter(Radio252354.this, this, this, playlist, R.layout.audio_list_row_radio252354));
        }
        else {
            final PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is reapplied each time a playlist is installed.
        restoreScrollPosition();

        // Auto-play needs both a playlist and a service; if the service is not bound yet,
        // onServiceConnected handles it.
        if (playlist != null && playbackService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(playbackService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist, since &&
                // binds tighter than ||. Example: a service paused on this same playlist gives
                // false, so its paused track is kept.
                boolean shouldPlay = playbackService.isStopped() || playbackService.isPaused() && !sameAsService;

                if (shouldPlay) {
                    playTrack(autoPlayTrackIndex);
                }

                // The index is consumed even when nothing was played.
                autoPlayTrackIndex = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }

                boolean sameAsService = playlist.isSamePlaylist(playbackService.getPlaylist());
                boolean shouldPlay = playbackService.isStopped() || playbackService.isPaused() && !sameAsService;

                if (shouldPlay) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned as an action with its icon, or removed.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept so setRefreshProgress can expand its action view; a spinner
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            final MenuItem menuItem = menu.findItem(R.id.refresh);
            refreshMenuItem = menuItem;
            if (startProgressWhenReady) {
                setRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload receives the inflater and the menu after this class's own items
        // are set up.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave intercepted false, so they also reach super after changing the mode;
        // repeat items count as handled only when a playlist exists.
        boolean intercepted = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                intercepted = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                intercepted = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    intercepted = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    intercepted = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    intercepted = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                intercepted = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding so the scroll returns to it when the
                // new playlist is installed.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                intercepted = true;
                break;

            case R.id.share: {
                // Prefers the service's now-playing text, unless it is the no_track text, plus the
                // uri of a remote item; otherwise the local current item through
                // buildNowPlayingText; otherwise the app name.
                String nowPlayingText = "";

                if (playbackService != null && playbackService.hasCurrentTrack()) {
                    String text = playbackService.getNowPlayingText();
                    if (text != null && text.length() > 0 && text.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = getString(R.string.listening_to, text);
                    }

                    final AudioItem audioItem = playbackService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                intercepted = true;
                break;
            }

            case R.id.stop:
                if (playbackService != null) {
                    startService(new Intent(playbackService.getStopAction(), null, this, playbackService.getClass()));
                }
                intercepted = true;
                break;
        }

        return intercepted || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps the request code back to a ringtone type and uses the stored pendingItemIndex; a
        // denial does nothing. The pending fields are cleared afterwards for every code, so the
        // cases must read them first.
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;
            }

            case REQUEST_PERMISSION_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up controls, list and saved state, then either starts a playlist load, builds the
        // playlist directly, or waits for a manager already at work.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252354_activity_title);

        // The music_controls stub is replaced by the radio_controls layout; NO_ID lets the
        // inflated root keep its own id.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop route to onClick; prev, next, shuffle and repeat handling there
        // depends on listeners set elsewhere.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its adapter contents, which saves relayouts on data
        // changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appAccentColor == -1) {
            appAccentColor = AppInfo.getAccentColor(this);
        }

        boolean showingLastTrackInfo;
        // Restores the track-info dialog texts, the title and the refresh and expansion flags
        // after recreation.
        if (savedInstanceState != null) {
            showingLastTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingLastTrackInfo;
            badMetadataHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved GettingTrackInfo item means a fetch was in progress, which counts as showing
            // track info for the load below.
            if (trackInfoItem != null) {
                showingLastTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingLastTrackInfo = false;
        }

        final Intent intent = getIntent();
        // The auto-play index comes from the intent only on a fresh start, not after recreation.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of index 0 stays off unless something sets this later.
        autoPlayPending = false;

        // With the manager idle, an expandable playlist is loaded from its saved file with a
        // maximum age of 86400000 ms (24 hours), or 0 while a track-info dialog is being restored;
        // a non-expandable playlist is built from the resource arrays and installed at once. With
        // the manager busy, its pending broadcast delivers the result.
        if (!Radio252354_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252354_track_types, R.array.Radio252354_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showingLastTrackInfo ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252354/radio_playlist_15";
                final Playlist.PlaylistExpander sources = expander.fromResources(this, R.array.Radio252354_track_files, R.array.Radio252354_track_titles, R.array.Radio252354_track_descriptions, R.array.Radio252354_track_types);
                sources.loadMode = Playlist.LoadMode.AUTOMATIC;
                sources.shuffleMode = getPlaybackMode();
                sources.repeatMode = Playlist.RepeatMode.OFF;
                sources.ownerClassName = getClass().getName();
                playlist = sources.build();
                setupPlaylistAdapter();
            }
        }
        else {
            // After recreation the saved flags are kept; a fresh start recomputes them from the
            // resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio252354_track_types, R.array.Radio252354_track_files);
            }
            // An expansion already running shows the spinner, deferred until the menu exists if
            // needed.
            if (Radio252354_PlaylistManager.isExpanding(this)) {
                setRefreshProgress();
            }
        }

        setVolumeControlStream(DEFAULT_VOLUME_CONTROL_STREAM);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation at creation time is recorded in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's text color until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    /**
     * Whether the playlist is built through the manager; saved as PlaylistIsExpandable, it gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    private void setRefreshProgress() {
        // Expands the refresh item's action view when the menu exists; otherwise records the
        // request for onCreateOptionsMenu.
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    private void hideRefreshProgress() {
        // Collapses the refresh action view if present and drops any deferred request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // The current playlist goes to the manager through its static slot before SAVE starts, so
        // the service writes this playlist to the json file.
        final Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252354.PlaylistManager.action.SAVE", null, this, Radio252354_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252354_playlist.json");
        Radio252354_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long MAX_AGE_MILLISECS) {
        // Starts LOAD of the saved json file with the given maximum age in milliseconds; the
        // result arrives at PlaylistManagerReceiver.
        final Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252354.PlaylistManager.action.LOAD", null, this, Radio252354_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252354_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_AGE_MILLISECS);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // An unfinished info task is cancelled and the service reference dropped before the base
        // class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        playbackService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on each pause so restoreScrollPosition can return to it.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the ad is refreshed and the manager's saved status decides what
        // to do: EXPANDED starts a new expansion, SAVED reloads the file with the same maximum age
        // as onCreate.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio252354_PlaylistManager.readStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is retained across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetch item is saved only while one is pending, which onCreate reads as a request in
        // progress.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", badMetadataHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll is read only while it is showing; otherwise TrackInfoScrollY is not
        // written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    public void onStart() {
        // Binds AudioService and registers the three local receivers; the checks keep a second
        // onStart from binding or registering twice.
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binds with the START action and player type 3; onServiceConnected finishes the
            // setup.
            final Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252354.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252354.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252354.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls in case the service is already bound.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio252354_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stops the cache pass, the blinking and the progress updater, unbinds and unregisters,
        // mirroring onStart.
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
        // View references are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // The spinner is collapsed; a restarted expansion sets it again.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Live-stream stats listener of the track-info dialog (built from the loose Radio252354$15). */
    static final class StreamInfoCallback implements StreamInfoTask2.DownloadListener2 {
        private final Radio252354 radio;
        private final AudioItem item;

        StreamInfoCallback(Radio252354 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /**
         * showTrackInfo clears the request and fills the dialog on the UI thread.
         */
        @Override
        public void onStreamStats(StreamStats stats) {
            radio.showTrackInfo(item, stats);
        }

        @Override
        public void onError(String uri, int code) {
            // Only I/O and parse errors mark the uri as bad; other error codes leave a later retry
            // possible.
            if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                radio.badMetadataHtml = uri;
            }
            radio.trackInfoTask = null;
            radio.trackInfoItem = null;
            radio.uiHandler.post(new TrackInfoMissing(radio));
        }
    }

    /** File-tag listener of the track-info dialog (built from the loose Radio252354$16). */
    static final class TrackInfoCallback implements TrackInfoListener {
        private final Radio252354 radio;
        private final AudioItem item;

        TrackInfoCallback(Radio252354 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            radio.trackInfoTask = null;
            radio.trackInfoItem = null;
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // Null info keeps the item's title with blank artist, album and year; an empty tag
            // title also falls back to the item's title.
            radio.trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
            radio.trackInfoArtist = info != null ? info.artist : "";
            radio.trackInfoAlbum = info != null ? info.album : "";
            radio.trackInfoYear = info != null ? info.year : "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** An asset that cannot be opened: title and description only (built from the loose Radio252354$17). */
    static final class TrackInfoFailure implements Runnable {
        private final Radio252354 radio;
        private final AudioItem item;

        TrackInfoFailure(Radio252354 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void run() {
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** No track info: closes the progress dialog with a toast (built from the loose Radio252354$18). */
    static final class TrackInfoMissing implements Runnable {
        private final Radio252354 radio;

        TrackInfoMissing(Radio252354 radio) {
            this.radio = radio;
        }

        @Override
        public void run() {
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
