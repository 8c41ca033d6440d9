/*
 * Shows a playlist of radio and audio tracks in a RecyclerView with play, pause, stop, previous
 * and next controls, and drives playback through a bound AudioService. The playlist is either
 * built at once from resource arrays or requested from Radio252457_PlaylistManager. That service's
 * local broadcasts (loaded, not loaded, expanded, error) reach PlaylistManagerReceiver, which
 * swaps in the new list, syncs it into the audio service and saves it back to a JSON file. onStart
 * binds the audio service and registers the three local receivers, and onStop saves, unbinds and
 * unregisters them. Because of this, playlist, audioService and the cached views are shared by
 * receivers, dialogs, tasks and click handlers, and may be null between those calls. A long press
 * offers track info (fetched by background tasks behind a progress dialog), sharing, cache
 * actions, and setting a track as ringtone, notification or alarm sound through a write-settings
 * permission step followed by a storage permission step.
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
 * The activity is its own listener: onClick handles the control buttons registered in onCreate,
 * and onItemClick and onCreateItemContextMenu receive row events from the PlaylistAdapter that
 * refreshList creates with this activity in those roles.
 */
public class Radio252457 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getAccentColor, and both share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int appColor = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and the playlist index are parked here
     * while a permission dialog or the settings screen is open. -1 means nothing is pending; the
     * paths that end a request reset both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Default only; onStart replaces it with PodcastPreferences.getPlayerType each time the
     * activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Inflated once in onCreateDialog for dialog 2 and refilled by onPrepareDialog each time that
     * dialog is shown; onSaveInstanceState reads its scroll view offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved in onSaveInstanceState, reset to 0 for
     * each new dialog in showTrackInfo, and re-applied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. setTrackInfo writes them, and onSaveInstanceState and
     * onCreate carry them across recreation, so a reopened dialog shows the same data without
     * fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind progress dialog 3. Non-null means a fetch is
     * pending. It is saved as a parcelable, and cleared when results arrive, when the fetch fails,
     * or when it is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose stats fetch failed with an IO or parse error; isNewHtml
     * compares against it so that stream is not fetched again. Volatile because the fetch callback
     * writes it.
     */
    volatile String lastBadHtml;
    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;
    /**
     * Semi-opaque white until applyTheme derives the colors from the toolbar theme or from the
     * swatch.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int swatchColor;
    /**
     * True when the resource arrays describe a playlist that must be expanded. In that case the
     * list comes from the playlist manager and its file, and onStop and onRestart save or reload
     * it.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0 once both the service and the playlist exist. onCreate sets
     * it false, and refreshList and onServiceConnected clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * bindRequested is set when bindService is called, and serviceBound when the connection
     * arrives. Together they stop onStart and playTrack from binding twice while the first bind is
     * pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the long-press menu: onCreateItemContextMenu adds an entry, and
     * onContextItemSelected acts on it, only when its switch is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Visibility phase for blinkTimer, flipped on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on its thread, so runnables posted from task callbacks touch
     * dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The receivers are non-null only between onStart and onStop; onStart's null checks keep each
     * one from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection when the cache service connects. Code that needs it falls back to
     * starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    private boolean retainingInstance;
    /**
     * Cache reconciling task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, read only on a fresh start; -1 means none.
     * It is played once by refreshList or onServiceConnected, whichever first finds both playlist
     * and service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can start it then. Saved across recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it
     * otherwise.
     */
    private boolean needRefresh;
    private TrackInfoLoader trackInfoLoader;
    /**
     * True while the track info dialog is open. showTrackInfo sets it, the dialog's OK and cancel
     * listeners clear it, and it is saved so onCreate can pick the load age after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Views looked up lazily with findViewById and cached. onStop nulls trackTitleView and seekBar
     * so they are looked up again, and playTrack nulls trackTitleView so updateNowPlaying reloads
     * the title.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton stopButton;

    /**
     * Reacts to the playlist manager's local broadcasts. It is registered only between onStart and
     * onStop, so results sent while the screen is stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean shouldPlay = false;
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    // Decided before the field is replaced. The new list goes to the service only
                    // when the service has no playlist or plays the one this screen showed, so
                    // another screen's playback is left alone. It stays false when no service is
                    // bound, which keeps the later audioService calls from running.
                    shouldPlay = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                // Captured from the outgoing list because the incoming one carries its own modes;
                // a missing list or mode falls back to OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through a static holder rather than in the
                // broadcast intent.
                final Playlist newPlaylist = Radio252457_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The receiver does not persist the shuffle or repeat mode of the incoming
                    // list. Repeat keeps the current mode and shuffle comes from getShuffleMode().
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after the field is replaced. If the service holds another copy of the
                    // same playlist, syncServicePlaylist carries that copy's current index and
                    // player state into the new list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Writes the list, with the adopted modes, back to Radio252457_playlist.json
                    // through the manager.
                    savePlaylistFile();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    // A Paused broadcast may have been ignored while the service's list was not
                    // yet this screen's, so blinking is restarted here.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Falls back to expanding the playlist from the resource arrays; the EXPANDED and
                // ERROR branches handle the outcome.
                expandPlaylist();
                return;
            } else if ("com.mivorio.dev542436.app514676.Radio252457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as in PLAYLIST_LOADED, except that nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding.
                if (audioService != null) {
                    shouldPlay = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio252457_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no list was published, so the spinner started by expandPlaylist
                // stops in every case.
                disableRefresh();
            } else if ("com.mivorio.dev542436.app514676.Radio252457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev542436.app514676.Radio252457.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING needs handling, to stop the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            disableRefresh();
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

    /**
     * Mirrors the audio service's state into the controls. Every broadcast is dropped unless the
     * service's playlist is this screen's playlist, so playback started elsewhere does not move
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                final String strState = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a null or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                    // A new track is starting. The title is taken from the service, the pause
                    // button is shown, pause blinking stops with the time made visible, and the
                    // bar and time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing: {
                        // updateNowPlaying also starts the once-per-second positionUpdater loop
                        // while the service plays.
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    // A pause makes the elapsed time flash through blinkTimer until another state
                    // stops it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop, a title other than the no_track placeholder is cleared, while
                        // the placeholder itself stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Redraws every row so the list reflects the new playback state. recyclerView is
                // set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra, 0 when absent, serves both as bar progress and as TimeFormatter
                    // input; without a bar only the time text changes.
                    final int currentPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    final int currentPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Otherwise, while the service is stopped,
                // a title that differs from no_track is replaced by an empty one, matching what
                // the Stopped state does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (Radio252457.this.statusText != null && !Radio252457.this.statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title as it is.
                String error = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * Builds share text from an item: the title, then a bracketed list of whichever of artist,
     * year and album are non-empty, in that order, then the URI for remote items. Example: title
     * Song, artist Ann, no year, album Best, and remote URI u give "Song (Ann, Best) u". The
     * result is always wrapped in the listening_to format string.
     */
    private String itemText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String year = item.year;
                String album = item.album;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                // Commas go only between parts that are present, so a year alone gives "Song
                // (1999)" and an album alone gives "Song (Best)".
                if (hasArtist || hasYear || hasAlbum) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }

                        if (hasAlbum) {
                            text += ", " + album;
                        }
                    } else {
                        if (hasYear) {
                            text += year;
                            if (hasAlbum) {
                                text += ", " + album;
                            }
                        } else {
                            if (hasAlbum) {
                                text += album;
                            }
                        }
                    }

                    text += ")";
                }

                // Remote items get their URI appended after a space, so the shared text points at
                // the stream.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                // With no title, the URI alone is used, and the text stays empty if that is
                // missing too; a null item also leaves it empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onItemClick(int index) {
        // A negative index is ignored.
        if (index < 0) {
            return;
        }

        // playTrack sets the current index on the list and starts the service with it.
        playTrack(index);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's group id names the action and its item id carries the playlist index, which
        // onContextItemSelected decodes. An invalid index yields a menu with no entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 starts the track info flow; it is offered only when the row has an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs its switch and a telephony device; notification, alarm and
            // share need only their switches.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 carries no playlist index, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info: the item is parked in pendingItem and progress dialog 3 is shown. That
        // dialog's onPrepareDialog starts the fetch, and the fetch later replaces the progress
        // dialog with the info dialog.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Sound types 1 to 3 need write-settings access first, then storage access. With
                // settings access, requestStoragePermission may act at once. Without it, the
                // settings screen is opened and onActivityResult resumes the chain with the parked
                // type and index.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Shares itemText for the row as plain text through ACTION_SEND, falling back to
                // the app name. A missing playlist or item shows an error toast instead.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = itemText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            case 11:
                // Download the track and start playing it once cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only downloadable items that are not live streams are queued.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate request codes keep the play PendingIntent and the
                        // playlist-load PendingIntent from matching each other.
                        int requestCode = RequestCodes.next();
                        Playlist current = playlist;
                        String title = audioItem.title;
                        // Builds the play request handed to the cache service with the download.
                        // It carries the track index, player type 3, playlist id, manager prefix,
                        // an optional title, and a PendingIntent that reloads
                        // Radio252457_playlist.json through the manager.
                        Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (current != null) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252457_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio252457_PlaylistManager.createLoadIntent(this, "Radio252457_playlist.json");
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service is called directly. Otherwise
                            // AudioCacheService is started with the same URI, autoplay set to true
                            // and the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download without autoplay, through the bound service or by starting the
                        // service with an intent.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling has no intent fallback, so it does nothing unless the cache service
                // is bound.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; autoplay is switched off before the request.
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
            case 18:
                // For the playing row, playback stops and the row's cached size is reset to 0 if a
                // cache service is bound. For any other row only the size is reset, which needs
                // that service. Rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(itemId), 0);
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
            case 19:
                // Deletes the row's cached entry through the bound service, or by starting
                // AudioCacheService with the DELETE action.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass; every handled group returns true below.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Reconciles the cache service's entries with the files on disk and with playback, off the
     * main thread. Cached flags are cleared for missing files, finished downloads are flagged or
     * reset, queued items may start downloading, and outdated playing states become STOPPED. It
     * returns a Boolean that tells onPostExecute whether to redraw the list. It reads the
     * activity's playlist and service fields from the worker thread.
     */
    private class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean cacheStreams = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem playingItem;
                if (audioService != null) {
                    // States are taken from the service only when it plays this playlist;
                    // otherwise the rows are compared with AudioItem.empty().
                    boolean isPlaylistShowing = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaylistShowing) {
                        playingItem = audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(playingItem);
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheInfo = cacheService.getItem(uri);
                                if (cacheInfo.cached) {
                                    // A cached entry keeps its flag only while caching is enabled
                                    // and its file exists.
                                    if (!(cacheStreams && cachedFileExists(cacheInfo.fileName))) {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = cacheStreams && cachedFileExists(cacheInfo.fileName);
                                    if (cacheExists) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheInfo.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live streams are started.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistShowing || !isPlaying) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state is then set from the service, whether or
                            // not it had an entry: STREAMING or PLAYING while playing, PAUSED
                            // while paused, and left alone otherwise.
                            if (isPlaylistShowing && isPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (audioService.isPaused()) {
                                        cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flags are reconciled; continue
                    // skips rows that need no change, so changed stays false for them.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheInfo = cacheService.getItem(uri);
                                if (cacheInfo.cached) {
                                    boolean cacheExists = cacheStreams && cachedFileExists(cacheInfo.fileName);
                                    if (cacheExists) {
                                        continue;
                                    }
                                    cacheService.setFlag(uri, false);
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = cacheStreams && cachedFileExists(cacheInfo.fileName);
                                    if (cacheExists) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = Radio252457.this.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task does not redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * Asks the playlist manager to load Radio252457_playlist.json, passing maxAgeMillis as the
     * max-age extra. Callers pass 86,400,000 (24 × 60 × 60 × 1000) or 0. PlaylistManagerReceiver
     * handles the outcome.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252457.PlaylistManager.action.LOAD", null,
                Radio252457.this, Radio252457_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252457_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Handles the audio service binding. The binder's serviceRef may hold nothing, so audioService
     * can stay null and is checked before use.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            // A paused service playing this list restarts the blinking time display.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    blinkTimer.start();
                }
            }

            // If the service already holds a non-empty copy of this playlist, that instance
            // replaces the screen's and the adapter's, so they all share its current index. If the
            // service has no list or an empty one, this screen's list is handed over. A different
            // non-empty list is left playing.
            if (playlist != null && audioService != null) {
                Playlist listInService = audioService.getPlaylist();
                if (listInService != null && listInService.size() != 0) {
                    if (playlist.isSamePlaylist(listInService)) {
                        playlist = listInService;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listInService);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Pending auto-play runs once here. An explicit track wins over playing track 0,
                // and both requests are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // After connecting, the cache service preloads audio_cache.dat and then switches to
            // Radio252457_cache.dat.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.preload("audio_cache.dat");
            cacheService.switchTo("Radio252457_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Flashes the elapsed-time text while playback is paused by toggling its visibility on each
     * tick. The receiver starts it on Paused, and the other states stop it and make the view
     * visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // -1 means no swatch was found, so the control bar keeps its background. Text colors are
        // applied either way; a bodyTextColor of -1 makes applyTheme fall back to the toolbar
        // theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyTheme(bodyTextColor);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only while the service is playing this screen's list; when both
        // buttons exist, exactly one of them is visible afterwards.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False when there is no service, when the name is null or empty, or when no file exists
        // at the service's cache path for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the playback position. If the service holds
     * another copy of the same playlist, the current index comes from that copy when it still
     * points at the playing item. Otherwise the playing item is looked up in newPlaylist, first as
     * an item and then by URI. Example: the service copy says index 4, but the playing item now
     * sits at 2 in the new list, so indexOf returns 2 and setCurrentIndex(2) runs. A service list
     * of a different playlist returns early and is kept.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // Callers assign the field before calling, so equality means the service already
                // has this very list and needs no index mapping.
                if (!current.equals(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a list, so saveListPosition
                // and the rows see it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Parks the type and index, then requests WRITE_EXTERNAL_STORAGE with the type as request
     * code, so onRequestPermissionsResult can map 1, 2 and 3 back to a sound type. A rationale
     * dialog comes first when the platform asks for one. If access is already granted, the sound
     * is set at once and the parked values are cleared.
     */
    private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the parked type as request code, the same value
                                // requestStoragePermission was given.
                                ActivityCompat.requestPermissions(Radio252457.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list, which may be a separate
     * copy. It then stores the mode's name under PLAYLIST_MODE with a synchronous commit. A null
     * or empty toast text shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        Playlist newPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        if (audioService != null) {
            newPlaylist = audioService.getPlaylist();
        }

        if (newPlaylist != null) {
            newPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // Repeat goes through the service's setter, then onto the screen's list, and is stored
        // under REPEAT_MODE.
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

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing the dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Fills the fields that onPrepareDialog shows. With data, the title is the item title, a blank
     * line, then the song title. Example: "Station", line break, line break, "Song".
     * getSongTitle() must not return null here. Status 0 is shown as offline. Artist, album and
     * year come from a file's tags, so those sections stay hidden for a stream.
     */
    private void setTrackInfo(AudioItem item, TrackInfo info) {
        // Only StreamStats results get the stream section; any other TrackInfo is handled by the
        // plain branch.
        StreamStats data = info instanceof StreamStats ? (StreamStats) info : null;
        String shoutcastText;
        // Compared by identity. StreamStats.empty() is what the live-stream path passes when no
        // stats were fetched, and it gets the plain title and no stream section.
        if (data != null && data != StreamStats.empty()) {
            String newLine = System.getProperty("line.separator");
            String title = data.getSongTitle();
            trackInfoTitle = title.length() > 0 ? item.title + newLine + newLine + data.getSongTitle() : item.title;
            // Five lines (online or offline, current and unique listeners, peak, maximum, bitrate)
            // joined by the platform line separator.
            shoutcastText =
                    getString(data.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, data.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, data.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, data.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // A null info, as passed when an asset cannot be opened, gives empty tag fields, so
        // onPrepareDialog hides those sections.
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        // The description comes from the playlist item, not from the fetched info.
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Cleared at once, so a state save before the posted runnable runs does not record a
        // pending fetch.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the progress dialog, so the next request builds a fresh
                    // one. showDialog(2) then runs onPrepareDialog, which fills the view from the
                    // fields just set.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays and to save it
        // afterwards. First, a list built from the expander settings alone is published through
        // the static holder. It carries this screen's name, automatic load mode, the current
        // shuffle mode, repeat off and the owner class.
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252457.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252457_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio252457.this);
        expander.name = "Radio252457/radio_playlist_85";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio252457_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252457_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252457_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252457_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252457_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252457_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh spinner, or defers it until the menu exists; the receiver's EXPANDED
        // and ERROR branches stop it.
        enableRefresh();
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252457.PlaylistManager.action.SAVE", null,
                Radio252457.this, Radio252457_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252457_playlist.json");

        // The manager reads the static current playlist, so it must be set before the service is
        // started.
        Radio252457_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateNowPlaying() {
        // Does nothing unless the service is playing this screen's list.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is fetched only when the title view has not been looked up, which
                // playTrack and onStop arrange by nulling it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getPosition();
                // A position of -1 means none yet and shows 0:00.
                setTimeText(currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                   // Removing first keeps a single positionUpdater loop pending when this runs
                   // repeatedly.
                   timeCurrentView.removeCallbacks(positionUpdater);
                   timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void applyTheme(int color) {
        int toolbarTheme;
        // -1 asks for the toolbar theme's text color; with no toolbar theme, the previous
        // textColor stays.
        if (color == -1) {
            toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        // Accent defaults to the text color and is replaced by the toolbar theme's accent when
        // that theme exists.
        accentColor = textColor;
        toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        // The play, pause and stop icons are tinted, and the title and time texts colored, with
        // textColor.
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
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setAsRingtone(int index, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and a telephony device for the ringtone type. The first failure shows its toast. Once
        // all pass, SetRingtoneService receives the item, the playlist folder and the
        // RingtoneManager type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        // Looked up lazily because the view may not have been found yet or was cleared in onStop.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void playTrack(int index) {
        // The index is set on the screen's list first, so the list remembers the choice even
        // without a service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter; with no adapter yet, or no service, nothing is
        // started.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service receives this list with autoplay off, and then a PLAY intent naming the
            // index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio252457.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulled so updateNowPlaying fetches the new track's title.
            trackTitleView = null;
            // When not bound, binds with the same intent, and onServiceConnected refreshes the
            // controls; when bound, they refresh now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service is bound, a list exists, and the service's playlist is the same
        // playlist as this screen's.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Updates the bar and time and re-posts itself every 1000 ms while the service is playing. It
     * posts on seekBar when that exists and on timeCurrentView otherwise. A position of -1 shows
     * 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTrackTitle(String title) {
        // Stored before the view lookup, so the text survives recreation even when no view exists.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getSoundTypeName(int type) {
        int strResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                strResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strResId = R.string.alarm_sound;
                break;
            default:
                // Only RingtoneManager's ringtone, notification and alarm types are accepted; any
                // other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(strResId);
    }

    private static String getEventKey() {
        // Evaluates to "radio_event": "Radio" lowercased, then an underscore, then "event".
        return "" + "Radio".toLowerCase() + "_" + "event";
    }

    private void refreshList() {

        // Before onCreate has set up the list there is nothing to fill.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context, item-click listener
        // and context-menu listener, plus the radio row layout. Later calls only swap its
        // playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_radio252457);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the first row index stored by saveListPosition, or to 0 when none is stored.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Pending auto-play starts only when the service is stopped, or paused on another
                // playlist, so it never interrupts playback in progress or a pause of this list.
                // The request is dropped either way.
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }

    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Precedence: the screen's list, then the service, then SEQUENTIAL. The list's own mode
        // may still be null.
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

    private SharedPreferences getPrefs() {
        // A preferences file opened by name, separate from the getPreferences file that holds the
        // list position.
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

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

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState must be set, because name() on null throws.
                        String playerState = playlist.playerState.name();
                        editor.putString("playerState", playerState);

                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, the share item is pinned to the toolbar with its icon; otherwise it is
        // removed.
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

        // The refresh item is kept only when a refresh is wanted, and a spinner requested before
        // the menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                enableRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuItemHandled = false;
        switch (item.getItemId()) {
            // The repeat choices need a list and stay unhandled without one.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    menuItemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menuItemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menuItemHandled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.goto_current_track: {
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menuItemHandled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio252457.this, audioService.getClass());
                    startService(intent);
                }
                menuItemHandled = true;
                break;
            }
            case R.id.share: {
                // Share text prefers the service's now-playing text (skipping empty text and
                // no_track), with the current item's URI appended for remote items. Without a
                // service track it uses the screen list's current item through itemText, and as a
                // last resort the app name.
                String itemText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        itemText = getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (itemText.length() > 0) {
                                itemText += " ";
                            }
                            itemText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    itemText = itemText(currentItem);
                }

                if (itemText.length() == 0) {
                    itemText = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemText);
                startActivity(intent);
                menuItemHandled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so refreshList can restore it when the
                // expanded list arrives.
                saveListPosition();

                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                menuItemHandled = true;
                break;
            }
        }
        return menuItemHandled ? true : super.onOptionsItemSelected(item);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions need no runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means there is none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the trackInfo fields each time it is shown. Each section's
        // heading, divider and text are shown for a non-empty value and hidden otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to track_has_no_title.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the description has been
                            // laid out.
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
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem each time it is prepared, including when
            // the platform restores the managed dialog after recreation.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream stats unless this URI failed before; in that case the
                // dialog opens at once with StreamStats.empty().
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2.DownloadListener2 listener2 = new StreamInfoTask2.DownloadListener2() {
                            @Override
                            public void onStreamStats(final StreamStats data) {
                                showTrackInfo(item, data);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // Only IO and parse failures mark the URI, so other errors allow a
                                // later retry.
                                if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                    lastBadHtml = uri;
                                }
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                Toast.makeText(Radio252457.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        StreamInfoTask2 newTask = new StreamInfoTask2(listener2);
                        infoTask = newTask;
                        newTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamStats.empty());
                    }
                    return;
                }

                pendingItem = item;
                final TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        showTrackInfo(item, info);
                    }
                };

                // Assets are opened as file descriptors, under the playlist folder when one is
                // set. Example: folder music and URI a.mp3 open music/a.mp3.
                if (item.isAsset()) {
                    TrackInfoTask newTask = new AssetInfoTask(listener);
                    infoTask = newTask;
                    try {
                        String assetFileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetFileName = folder + "/" + assetFileName;
                        }
                        newTask.execute(getAssets().openFd(assetFileName));
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                } else {
                    // Other items go to StreamInfoTask with their URI.
                    StreamInfoTask newTask = new StreamInfoTask(listener);
                    infoTask = newTask;
                    newTask.execute(item.uri);
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    private boolean isNewHtml(String url) {
        // True for a non-null URL unless it equals the last URL that failed.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The track info view is inflated once and kept in trackInfoView for onPrepareDialog;
            // OK and cancel both clear showingTrackInfo.
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next request builds it again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progress.setOnCancelListener(listener);
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play hands the screen's list to the service and plays its current index, or index 0
            // without a list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this list. Otherwise only the
            // screen's index moves (next uses AdvanceMode.MANUAL) and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            // Cycle through Sequential -> Shuffle -> Sequential

            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle through Off -> One track -> All tracks -> Off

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
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, with the key "material", whether the parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are set up before any state is restored, because setTrackTitle and refreshList,
        // called below, use them.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252457_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id of the inflated layout's own root; if inflation yields nothing,
            // the stub is hidden.
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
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

        if (appColor == -1) {
            // Resolved once; a value other than -1 is kept.
            appColor = AppInfo.getAccentColor(this);
        }

        boolean trackInfoPending;
        // Restores the dialog fields, the status text and the menu flags. trackInfoPending is true
        // when the info dialog was open or a fetch was pending, and it decides the max age of the
        // playlist load below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreation does not restart a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is idle, an expandable list is loaded from its file with the refresh
        // action shown, and a plain one is built at once from the resource arrays. If the manager
        // is busy, its result reaches the receiver, and only the flags and, while expanding, the
        // spinner are set here.
        if (!Radio252457_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252457_track_types, R.array.Radio252457_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Reload without a cache age limit while track info is being shown or restored
                long maxAge = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252457/radio_playlist_85";
                expander = expander.fromResources(this, R.array.Radio252457_track_files, R.array.Radio252457_track_titles, R.array.Radio252457_track_descriptions, R.array.Radio252457_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252457_track_types, R.array.Radio252457_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio252457_PlaylistManager.isExpanding(this)) {
                enableRefresh();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 uses the toolbar theme's text color until onToolbarSwatchReady supplies a color.
        applyTheme(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252457_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private void enableRefresh() {
        // Expands the refresh item's action view. Without the item, the request is kept in
        // startProgressOnReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    private void disableRefresh() {
        // Also clears any deferred request, so a later menu build does not restart the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressOnReady = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the sound types given by requestStoragePermission. A grant sets the
        // parked index as that sound, a denial or empty result does nothing, and the parked values
        // are cleared for every code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        // The positive button opens the system write-settings page for this package with request
        // code 50, and onActivityResult checks access again on return.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings page, access is checked again. When it is granted and values
        // are parked, the storage step runs; otherwise the parked values are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 &&
                        pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending fetch so its callback does not show dialogs on a destroyed activity,
        // and drops the service reference; unbinding is left to onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved whenever the screen leaves the front.
        saveListPosition();

        // Reset here; onRetainCustomNonConfigurationInstance sets it when the activity is kept
        // across a configuration change.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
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
    protected void onRestart() {
        super.onRestart();

        // On coming back from stopped, an expandable list is refreshed: re-expanded if the
        // manager's status is EXPANDED, or reloaded with an 86,400,000 ms max age if it is SAVED.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio252457_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when present; onCreate treats its presence as a pending
        // fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is open.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start cycle with a START intent. bindRequested stays set until onStop, so
        // later calls from playTrack do not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with LocalBroadcastManager only if none exists, matching
        // onStop's unregister one to one.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252457.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252457.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252457.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from an already bound service; a new binding refreshes them again
        // in onServiceConnected.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved to its file unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio252457_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Stops the position loop posted on timeCurrentView and drops cached views, so they are
        // looked up again after restart.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(positionUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        // Also collapses the refresh spinner.
        disableRefresh();
    }

    @Override
    protected void onUserLeaveHint() {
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
    protected void setContentView() {
        // Uses the audio_main layout, whose music_controls stub onCreate fills with
        // radio_controls.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
