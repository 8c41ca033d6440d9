/*
 * Runs a radio-style audio list screen: a playlist of AudioItems is shown in a RecyclerView, and
 * playback is handed to a bound AudioService, with play, pause and stop controls kept in step with
 * it. Expandable playlists are built or reloaded through the Radio252351_PlaylistManager service,
 * which answers with local broadcasts to PlaylistManagerReceiver, while AudioServiceReceiver
 * mirrors player state into the title, time text, seek bar and buttons. Per-row context menus
 * fetch track info through background tasks and small callback classes, set ringtones after
 * permission round-trips, share text, and drive AudioCacheService downloads. The playlist,
 * audioService, the pending permission pair and the track-info fields are shared by all these
 * paths. onCreate loads or builds the list, onStart binds and registers receivers, and onStop
 * saves, unbinds and unregisters, so those steps pair up.
 */
package com.mivorio.dev542436.app514676;

import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

/**
 * This is the main activity for running Radio252351.
 */
public class Radio252351 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs: showDialog and removeDialog use them, and onCreateDialog and
     * onPrepareDialog switch on them to build the track-info dialog and the indeterminate progress
     * dialog that is shown while info is being fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult compares against it to
     * decide whether to resume a ringtone action that was waiting for settings access.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * A context menu item id of -1 is passed straight to the superclass in onContextItemSelected
     * instead of being read as a playlist position.
     */
    private static final int NO_CONTEXT_MENU_ITEM = -1;

    /**
     * Each value is both the runtime-permission request code and the selector of the ringtone type
     * in startRingtoneAction and onRequestPermissionsResult, so the three must stay distinct; any
     * other code in onRequestPermissionsResult goes to the superclass.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Context menu group ids. onCreateItemContextMenu adds entries under the track-info, ringtone,
     * notification, alarm and share groups with the list position as item id, and
     * onContextItemSelected switches on the group and reads the position back from the item id.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD_ONLY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_PLAY_STOP_TRACK = 15;
    private static final int GROUP_PLAY_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_STOP_CLEAR_CACHE = 18;
    private static final int GROUP_DELETE_DOWNLOADED_COPY = 19;

    /**
     * Static, so every instance sees the same value; at construction it seeds shareAllowed, which
     * in turn seeds shareActionEnabled, so changing it later affects only instances created
     * afterwards.
     */
    private static boolean sharingEnabled = true;
    /**
     * Shared static checker used by isParentReachable.
     */
    private static ParentChecker navigationChecker = new ParentChecker();

    /**
     * Playlist shown in the list. For expandable playlists it stays null until the manager
     * broadcasts a loaded or expanded list, which is why most methods check it; on bind it can be
     * replaced by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * True when the track resources describe an expandable playlist; it decides whether onStop
     * saves the list and whether onRestart reloads it, and it survives recreation through the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; player actions
     * throughout the class skip their work while it is null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet read; onCreate fills it from AppInfo once, and both share paths pass it to
     * AppInfo.getAppName for the fallback text.
     */
    int appAccentColor = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    /**
     * Last text given to setTitleText; it is saved in the instance state and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever
     * of onServiceConnected or setupRecyclerAdapter first has both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, the first track (index 0) is started once both the
     * service and the playlist are ready; the same two places clear it.
     */
    private boolean autoPlayPending;
    /**
     * Remembers a request to show refresh progress made before the options menu supplied
     * refreshItem; onCreateOptionsMenu replays it, and it is kept across recreation.
     */
    private boolean startProgressPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * When true the options menu keeps the refresh item; onCreate sets it for expandable playlists
     * and it is restored from the saved state.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;

    private PlayerType playerSource = PlayerType.STREAM;
    /**
     * Ringtone action code and list position waiting on a permission dialog or the write-settings
     * screen; every flow resets both to -1 when it ends, is declined or is cancelled.
     */
    private int pendingPermRequest = -1;
    private int pendingPermItem = -1;
    private TrackInfoLoader trackInfoLoader;
    /**
     * One Toast instance reused by showToast, its text replaced before each show.
     */
    private android.widget.Toast toast = null;

    /**
     * Overwritten by applyThemeColors, which runs at the end of onCreate and again from
     * onToolbarSwatchReady.
     */
    private int textColor = 0xDFFFFFFF, accentColor = 0xDFFFFFFF;

    //Stuff to show track info
    boolean showingTrackInfo;
    /**
     * Text shown in the track-info dialog. showTrackInfo, TrackInfoCallback or AssetErrorRunnable
     * fill these right before showDialog, onPrepareDialog reads them, and onSaveInstanceState
     * stores them so the dialog can be filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description area: captured from the live view in onSaveInstanceState,
     * restored in onCreate, and reapplied by a posted scrollTo in onPrepareDialog; each new lookup
     * resets it to 0.
     */
    int trackInfoScrollY;
    View trackInfoView;
    /**
     * Item whose info is being fetched. Non-null means a lookup was requested, so it is parcelled
     * into the saved state, and onPrepareDialog of the progress dialog starts the matching lookup
     * task from it.
     */
    AudioItem contextItem;
    /**
     * Lookup task now running; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by each callback when it finishes.
     */
    TrackInfoTask activeTask;
    /**
     * URI of a live stream whose stats fetch last failed with an IO or parse error. Declared
     * volatile; StreamInfoCallback.onError writes it and isNewHtml reads it, so a second info
     * request for that URI shows empty stats without fetching again.
     */
    volatile String lastBadHtml;

    /**
     * serviceBound reflects a live connection, while serviceBindRequested keeps onStart from
     * issuing a second bindService while one is outstanding; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;

    /**
     * Gate both the context menu entries and their handling in onContextItemSelected; ringtone,
     * notification and alarm start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = sharingEnabled;
    /**
     * Read in onCreateOptionsMenu: true promotes the share action to an always-visible toolbar
     * icon, false removes it from the menu.
     */
    private boolean shareActionEnabled = shareAllowed;
    /**
     * Phase of the blink: each blinker tick shows or hides timeView according to it and then flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 if no default display is returned.
     */
    private int rotationCheck = -1;
    /**
     * On connect, takes the service from the binder's serviceRef, refreshes the controls and
     * restarts blinking for paused playback of this playlist, then reconciles playlists and runs
     * any pending auto-play. A service with no or an empty playlist receives this activity's list;
     * a service holding a list that isSamePlaylist matches gives its own instance back, so current
     * index and play state survive re-binding; a different playlist in the service is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName p1, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // syncPlaybackUi does nothing while audioService is null or plays another playlist, so
            // calling it before the checks below is harmless.
            syncPlaybackUi();
            if (audioService != null) {
                // Paused playback of this playlist is shown as a blinking time display, matching
                // the Paused branch of AudioServiceReceiver.
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Empty service: hand it this list, set its playerType to 3, the value also
                    // sent in PLAYER_TYPE extras, and turn autoplay off via setAutoPlay(false).
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // Adopting the service's instance means the adapter must be pointed at it
                        // too, otherwise the rows would show the stale object's current index.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) adapter.setPlaylist(playlist);
                        }
                    }
                    // Pending auto-play runs here because playTrack needs audioService. An
                    // explicit track index wins over autoPlayPending, and both flags are cleared
                    // so a later re-bind does not start playback again.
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
        }

        // Only the flag is cleared here; audioService keeps its reference until onDestroy, and
        // serviceBound false lets playTrack rebind.
        public void onServiceDisconnected(ComponentName p1) {
            serviceBound = false;
        }
    };
    /**
     * Once bound, cacheService switches the download, delete and cancel actions in
     * onContextItemSelected from AudioCacheService intents to direct calls, and CacheSyncTask
     * requires it before doing any work.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName p1, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.preload("audio_cache.dat");
            cacheService.switchTo("Radio252351_cache.dat");
        }

        public void onServiceDisconnected(ComponentName p1) {
            // Disconnecting also drops trackInfoLoader.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick toggles timeView visibility. It is started when this playlist's playback is paused
     * and stopped in onStop; the Stopped, Preparing and Playing broadcasts stop it and force
     * timeView visible so the time is not left hidden mid-blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(((blinkVisible) ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position into the seek bar, when one was found, and the time text, then
     * reposts itself after 1000 ms while the service reports playing, so the loop ends by itself
     * after a pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Builds the text shared for an item: its title, then whichever of album, artist and year are
     * non-empty in parentheses, then the URI for remote items; with no title the URI alone is
     * used. Example: title 'A', artist 'B', year '1999' and no album give 'A (B, 1999)'. The
     * result always goes through the listening_to format string, even for a null item with empty
     * text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String tmp = item.title;
            String album, artist, year;
            if (tmp != null && tmp.length() > 0) {
                text = tmp;
                album = item.album;
                artist = item.artist;
                year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The nested branches place ', ' only between parts that exist: a lone year gives
                // '(1999)', album plus year gives '(Album, 1999)', and all three give '(Album,
                // Artist, 1999)'.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += ", " + year;
                            }
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                // Remote items get their URI appended after the title block, separated by one
                // space.
                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                // Without a title the URI is the whole text and the remote suffix above is not
                // reached, so the URI is not printed twice.
                tmp = item.uri;
                if (tmp != null && tmp.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the action and item first so the asynchronous permission callbacks and
     * onActivityResult can resume it. With storage write permission it runs the matching
     * setRingtoneForItem at once and clears the pending pair; otherwise it either shows a
     * rationale dialog whose OK issues the request, or requests directly. The action code is also
     * the request code, which lets onRequestPermissionsResult map the grant back to a ringtone
     * type.
     */
    private void startRingtoneAction(final int typeOrRequestCode, final int itemIndex) {
        pendingPermRequest = typeOrRequestCode;
        pendingPermItem = itemIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener confirmCallback = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter, so the request uses
                                // whatever action is pending when OK is pressed.
                                int requestCode = pendingPermRequest;
                                android.support.v4.app.ActivityCompat.requestPermissions(Radio252351.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode);
                                break;
                            // showConfirmDialog wires this listener to both buttons, so any
                            // non-positive button abandons the pending action.
                            default:
                                pendingPermRequest = -1;
                                pendingPermItem = -1;
                                break;
                        }
                    }
                };
                // Dismissing without a button also abandons the action, so a stale pair cannot be
                // resumed later by onActivityResult.
                DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermItem = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, confirmCallback, cancelCallback);
            } else {
                // No explanation needed, we can request the permission.
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typeOrRequestCode);
            }
        } else {
            // A code other than the three known values performs no action, but the pending pair is
            // still cleared below.
            switch (typeOrRequestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = -1;
            pendingPermItem = -1;
        }
    }
    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. maxAge is
     * forwarded unchanged: onCreate passes 0 while a track-info dialog is showing or being fetched
     * and 86400000 otherwise, and onRestart passes 86400000.
     */
    private void loadPlaylistFromCache(long maxAge) {
        Intent playlistIntent = new Intent("com.mivorio.dev542436.app514676.Radio252351.PlaylistManager.action.LOAD",
                null, this, Radio252351_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252351_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }
    /**
     * Called by StreamInfoCallback and by onPrepareDialog for a URI that failed before. It clears
     * the lookup state at once, then posts the dialog work to the handler so the progress dialog
     * is removed and the info dialog shown on the main thread after the current call returns.
     * Stats other than the empty instance add the song title and a listener and bitrate summary;
     * otherwise only the item title is shown and the stream section stays empty.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        activeTask = null;
        contextItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText = "";
                    // The != compares references, so only the exact instance returned by
                    // StreamStats.empty() counts as no stats.
                    if (stats != null && stats != StreamStats.empty()) {
                        String eol = System.getProperty("line.separator");
                        // Example: item title 'Station' with song title 'Song' gives 'Station',
                        // two line separators, then 'Song'; an empty song title leaves just
                        // 'Station'.
                        trackInfoTitle = (stats.getSongTitle().length() > 0) ? item.title
                                + eol + eol + stats.getSongTitle() : item.title;
                        shoutcastText = getString((stats.status != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + eol
                                + getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners)
                                + eol
                                + getString(R.string.metadata_peak_listeners,
                                stats.peakListeners) + eol + getString(R.string.metadata_max_listeners,
                                stats.maxListeners) + eol
                                + getString(R.string.metadata_bitrate,
                                stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Stream lookups carry no tag data, so the artist, album and year rows are
                    // emptied and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }});
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist object, which may
     * be a different instance, saves the mode's name under PLAYLIST_MODE in the shared audio
     * preferences, and toasts the message when one is given; menu callers pass null for a silent
     * change.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread, so the saved mode is on disk
                // before the toast shows.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service is told through its setRepeatMode method rather than by editing
     * its playlist; the mode's name is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * One click listener handles both OK and Cancel, so callers branch on BUTTON_POSITIVE; the
     * cancel listener covers dismissal without any button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create();
        dialog.show();
    }

    /**
     * Pause replaces Play only while the service is playing this very playlist; playback of
     * another playlist still shows Play. Each button is looked up again if its field is null, and
     * a missing view is skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingPlaylist());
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
    /**
     * True for a non-null URI other than the last one that failed. Example: after a parse failure
     * on URI X, a second info request for X shows empty stats instead of fetching; a request for
     * URI Y fetches normally.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }


    /**
     * Used when System settings cannot be written. OK opens the manage-write-settings screen for
     * this package with REQUEST_WRITE_SETTINGS, and onActivityResult resumes the stored pair
     * through startRingtoneAction once access is granted.
     */
    private void requestSettingsWriteAccess(final int typeOrRequestCode, final int itemIndex) {
        pendingPermRequest = typeOrRequestCode;
        pendingPermItem = itemIndex;
        DialogInterface.OnClickListener confirmCallback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermRequest = -1;
                        pendingPermItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermItem = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, confirmCallback, cancelCallback);
    }

    // Copies position and state from the service's playlist into the loaded one and hands it to the service.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens until the service is bound. When the service holds a list object other
        // than the current field, the new list must describe the same playlist, or the method
        // returns without handing it over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // The comparison is against the current field, not newPlaylist: when the service
                // already holds the list this activity shows, index restoration is skipped and
                // only the play state is copied.
                if (!audioServicePlaylist.equals(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    //Restore playlist state
                    int audioServiceTrackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is used only when the item at it is the service's
                    // current item; otherwise that current item is looked up in the new list,
                    // first with indexOf and then by URI, and -1 remains when neither finds it.
                    if (audioServiceTrackIndex == -1
                            || !AudioItem.areSame(audioServicePlaylist.getItem(audioServiceTrackIndex), audioService.getCurrentItem())) {
                        //Locate option with matching URI.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            audioServiceTrackIndex = newPlaylist.indexOf(item);
                            if (audioServiceTrackIndex == -1) {
                                audioServiceTrackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            audioServiceTrackIndex = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves the new list's loaded current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(audioServiceTrackIndex)) {
                        newPlaylist.setCurrentIndex(audioServiceTrackIndex);
                    }
                }
                //Copy audio service play/pause state.
                newPlaylist.playerState = audioService.getState();
            }
            // Handed over even when the service had no playlist, which is how a freshly loaded
            // list reaches an idle service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are dropped; the single Toast is created on first use with empty text
     * and then reused.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) return;
        if (toast == null) toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
    /**
     * 0xffffffff means no color was supplied: the text color is then read from the toolbar theme
     * and left at its previous value if that theme attribute resolves to 0. The accent color
     * starts equal to the text color and is replaced by the theme's accent when the theme exists.
     * Only the text color tints the play, pause and stop icons and the title and time text.
     */
    private void applyThemeColors(int color) {
        if (color == 0xffffffff) {
            int themeId = ThemeUtils.getThemeResId(Radio252351.this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio252351.this, themeId));
            }
        } else {
            this.textColor = color;
        }
        this.accentColor = this.textColor;
        int themeId = ThemeUtils.getThemeResId(Radio252351.this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(Radio252351.this, themeId),
                    this.textColor);
        }
        //Color text icons etc.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(this.textColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(this.textColor);
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) iv.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for the ringtone type, that the device has telephony; each
     * failure shows a long toast. On success SetRingtoneService receives the item, the playlist
     * folder and the type, and reports back through the broadcasts SetRingtoneReceiver listens
     * for.
     */
    private void setRingtoneForItem(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        android.widget.Toast toast =
                                android.widget.Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)), android.widget.Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony; only the ringtone type is refused there.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            android.widget.Toast toast =
                                    android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                            android.widget.Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    android.widget.Toast toast =
                            android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    android.widget.Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                android.widget.Toast toast =
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            android.widget.Toast toast =
                    android.widget.Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)), android.widget.Toast.LENGTH_LONG);
            toast.show();
        }
    }
    /**
     * The view is looked up lazily and a missing view is ignored, so calls before inflation or
     * after the layout lacks the view do nothing.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist's current index, then fetches the item at the same index from the
     * adapter; nothing more happens without an adapter item or a bound service. The whole playlist
     * is handed to the service and a play intent carrying TRACK_INDEX starts it. titleView is
     * nulled so the next syncPlaybackUi looks the view up again and sets the new now-playing text.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex)
                : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                titleView = null;
                // When the connection has been lost, the same intent rebinds and
                // onServiceConnected refreshes the UI; when bound, the UI is refreshed here.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState can keep it.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Throws for any value other than the three RingtoneManager type constants, so every caller
     * must pass one of them.
     */
    private String getRingtoneTypeLabel(int type) {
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
    /**
     * Lower-casing gives the string 'radio_event'.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers a new playlist, built with the same name, owner and shuffle mode as onCreate uses,
     * as the manager's current playlist, then asks the manager service to expand it from the four
     * track resource arrays and save the result to the JSON file. The answer arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast; both of those hide the progress shown at the end
     * here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252351.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252351_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio252351/radio_playlist_12";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaybackMode();
        // Repeat is OFF on the new list, but the PLAYLIST_EXPANDED handler copies the previous
        // repeat and shuffle modes onto the expanded list.
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio252351_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252351_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252351_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252351_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252351_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252351_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise points it at the current playlist, then
     * scrolls back to the saved position. Pending auto-play is handled only when both a playlist
     * and a service exist; without them the request stays for onServiceConnected.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio252351));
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
                // && binds tighter than ||: a stopped service always plays the track, while a
                // paused one plays it only when it holds a different playlist, so paused playback
                // of this list is not restarted. The request is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending request there is nothing to start, so the method returns.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Priority: this playlist's mode, then the service's mode, then SEQUENTIAL when neither object
     * exists.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads listIndex from this activity's private preferences with a default of 0, so the first
     * visit opens at the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and
     * findFirstCompletelyVisibleItemPosition returns -1, together with the playlist's state name
     * and current index. It runs on pause and before a refresh replaces the list, so
     * restoreListPosition can scroll back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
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
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate for UI updates: broadcasts, syncPlaybackUi and the play/pause buttons ignore the
     * service while it is playing a different playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing System settings needs no runtime grant, so older devices report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a progress indicator; before the options menu
     * exists it only sets startProgressPending for onCreateOptionsMenu to replay.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu, so a later menu creation does not show
     * stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Refreshes title, time and buttons from the service, but only for this playlist. The title is
     * set only when titleView is null, which playTrack and onStop arrange, so each call does not
     * overwrite newer text from broadcasts. While playing, the progress loop is restarted after
     * 1000 ms; removing callbacks first keeps repeated calls from stacking updaters on timeView.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The intent carries only the filename, so the playlist is published to the manager through
     * its static setter before the save starts; the resulting PLAYLIST_SAVED broadcast needs no
     * action.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev542436.app514676.Radio252351.PlaylistManager.action.SAVE",
                null, this, Radio252351_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252351_playlist.json");
        Radio252351_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }
    /**
     * Each entry's item id is the list position, which onContextItemSelected reads back. Invalid
     * positions build no menu; track info is offered only for a non-null item, and the ringtone
     * entry also requires telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if(ringtoneAllowed && hasPhoneService())
            menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if(notificationAllowed)
            menu.add(GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        if(alarmAllowed)
            menu.add(GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        if(shareAllowed) {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252351_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Delegates to the shared static checker with the 'material' key.
     */
    @Override protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Returning from the write-settings screen: when access is now granted and both pending values
     * are set, startRingtoneAction resumes, which then handles the storage permission; otherwise
     * the pending pair is cleared. The superclass still receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermItem != -1)
                    startRingtoneAction(pendingPermRequest, pendingPermItem);
            } else {
                pendingPermRequest = -1;
                pendingPermItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Play hands the whole playlist to the service and starts it at the playlist's current index,
     * or 0 without a playlist. Previous and next go through the service only while it plays this
     * playlist; otherwise they just move this list's cursor and redraw the rows without starting
     * playback.
     */
    @Override
    public void onClick(View view) {
        if(view == null) return;
        int id = view.getId();
        if ( id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }  else if ( id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if ( id == R.id.stop ) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if ( id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent =
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    android.widget.Toast toast = android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if ( id == R.id.next){
            if (isPlayingPlaylist()) {
                Intent intent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    android.widget.Toast toast = android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as shuffle on, so the button switches it to
            // SEQUENTIAL.
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * The item id carries the list position set in onCreateItemContextMenu; -1 and unknown groups
     * go to the superclass. Handled groups return true even when their action was skipped for a
     * missing playlist, service or permission.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int menuItemId = item.getItemId();
        if (menuItemId == NO_CONTEXT_MENU_ITEM) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // contextItem must be set before showDialog: onPrepareDialog for the progress dialog
            // reads it to choose and start the lookup task.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem contextItem = playlist.getItem(menuItemId);
                    if (contextItem != null) {
                        this.contextItem = contextItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    // Settings write access is checked first; without it the user is sent to the
                    // settings screen and the action resumes from onActivityResult. The same
                    // pattern repeats for notification and alarm sounds.
                    if (canWriteSettings())
                        startRingtoneAction(PERMISSION_REQUEST_RINGTONE, menuItemId);
                    else
                        requestSettingsWriteAccess(PERMISSION_REQUEST_RINGTONE, menuItemId);
                }
                break;
            case GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        startRingtoneAction(PERMISSION_REQUEST_NOTIFICATION_SOUND, menuItemId);
                    else
                        requestSettingsWriteAccess(PERMISSION_REQUEST_NOTIFICATION_SOUND, menuItemId);
                }
                break;
            case GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        startRingtoneAction(PERMISSION_REQUEST_ALARM_SOUND, menuItemId);
                    else
                        requestSettingsWriteAccess(PERMISSION_REQUEST_ALARM_SOUND, menuItemId);
                }
                break;
            // Shares the item's now-playing text as plain text through ACTION_SEND; an empty text
            // would be replaced by a line naming the app.
            case GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            android.widget.Toast toast =
                                    android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            android.widget.Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        android.widget.Toast toast =
                                android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Live streams and items that are not downloadable are skipped. Without a bound cache
            // service the download goes through an AudioCacheService intent with AUTOPLAY false;
            // once bound, the service is called directly.
            case GROUP_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        String itemUri = audioItem.uri;
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", itemUri);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.download(itemUri);
                            }
                        }
                    }
                }
                break;
            // Builds a PendingIntent that plays this track index through AudioService when fired;
            // it carries the playlist id, the manager's prefix, an optional title and a nested
            // PendingIntent that reloads the saved JSON playlist. Each PendingIntent gets its own
            // RequestCodes.next() code, so it is not matched with an earlier one for the same
            // action and component. The download then starts with that PendingIntent as its
            // autoplay action.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playPendingIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null,
                                    this,
                                    AudioService.class);
                            playPendingIntent
                                    .putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", menuItemId);
                            playPendingIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE",
                                    3);
                            if (playlist != null)
                                playPendingIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
                            playPendingIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio252351_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                playPendingIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                            Intent loadIntent =
                                    Radio252351_PlaylistManager.createLoadIntent(this, "Radio252351_playlist.json");
                            playPendingIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, requestCode, playPendingIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService == null) {
                                    Intent downloadIntent =
                                            new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    String itemUri = audioItem.uri;
                                    downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", itemUri);
                                    downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                    downloadIntent
                                            .putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                } else {
                                    String itemUri = audioItem.uri;
                                    // Direct call on the bound service, passing the same
                                    // PendingIntent that the intent route puts in AUTOPLAY_INTENT.
                                    cacheService.startDownload(itemUri, false, true, pendingIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                android.widget.Toast toast =
                                        android.widget.Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                android.widget.Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                }
                break;
            // Needs a bound cache service; without one nothing is cancelled.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        String itemUri = audioItem.uri;
                        cacheService.cancelDownload(itemUri);
                    }
                }
                break;
            // Like downloads, falls back to an AudioCacheService DELETE intent when the cache
            // service is not bound.
            case GROUP_DELETE_DOWNLOADED_COPY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            final Intent deleteIntent =
                                    new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            final String itemUri = audioItem.uri;
                            deleteIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", itemUri);
                            startService(deleteIntent);
                        } else {
                            String itemUri = audioItem.uri;
                            cacheService.delete(itemUri);
                        }
                    }
                }
                break;
            // Both play groups start the chosen row through playTrack.
            case GROUP_PLAY_TRACK:
            case GROUP_PLAY_STOP_TRACK:
                playTrack(menuItemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case GROUP_PLAY_PAUSE:
                final boolean canPause = audioService != null
                        && playlist != null;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing; other rows are ignored.
                if (canPause && isPlayingPlaylist() && playlist.isCurrentIndex(menuItemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case GROUP_STOP:
                final boolean canStop = audioService != null
                        && playlist != null;
                if (canStop && isPlayingPlaylist() && playlist.isCurrentIndex(menuItemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The row currently playing is stopped and its cache size set to 0; any other row only
            // has its size reset when the cache service is bound. The rows are redrawn only when
            // something changed.
            case GROUP_STOP_CLEAR_CACHE:
                final boolean canReset = audioService != null
                        && playlist != null;
                if (canReset) {
                    boolean changed = false;
                    if (isPlayingPlaylist() && playlist.isCurrentIndex(menuItemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setSize(playlist.getUri(menuItemId), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(menuItemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the
     * RecyclerView and its layout manager exist before any path calls setupRecyclerAdapter. Saved
     * state restores the track-info fields and flags, while the launching intent's AutoPlayTrack
     * is read only on a fresh start so recreation does not replay it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252351_activity_title);
        // The stub is replaced by the radio controls layout; a null inflate result hides it.
        ViewStub view = (ViewStub)findViewById(R.id.music_controls);
        if (view != null) {
            view.setLayoutResource(R.layout.radio_controls);
            view.setInflatedId(View.NO_ID);
            if (view.inflate() == null) {
                view.setVisibility(View.GONE);
            }
        }
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null){
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null){
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null){
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means unset, so a value already assigned is kept.
        if (appAccentColor == -1) appAccentColor = AppInfo.getAccentColor(this);
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            contextItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (contextItem != null) {
                // A parcelled contextItem means a lookup was requested before recreation; this
                // affects the max age chosen below.
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text to the view as well as the field.
            if (statusText != null) setTitleText(statusText);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, expandable playlists are loaded from the JSON cache and arrive
        // later by broadcast, while others are built from resources and shown at once. When the
        // manager is already loading or expanding, its broadcast will deliver the list; on a fresh
        // start the expandable flag is recomputed, and refresh progress is shown while expanding.
        if (!Radio252351_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio252351_track_types,
                    R.array.Radio252351_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                boolean validOnly = (!showingTrackInfo && !gettingTrackInfo);
                // A max age of 0 is passed while a track-info dialog is showing or being fetched,
                // and 86400000 otherwise; how the value is applied is left to the manager service.
                long maxAge = (validOnly) ? 86400000L : 0L;
                loadPlaylistFromCache(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio252351/radio_playlist_12";
                Playlist.PlaylistExpander trackExpander = playlistExpander
                        .fromResources(this, R.array.Radio252351_track_files,
                                R.array.Radio252351_track_titles,
                                R.array.Radio252351_track_descriptions,
                                R.array.Radio252351_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The shuffle mode comes from getPlaybackMode, which here falls back to the
                // service's mode or SEQUENTIAL because the playlist field is still null on a fresh
                // start.
                trackExpander.shuffleMode = getPlaybackMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                setupRecyclerAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio252351_track_types,
                        R.array.Radio252351_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio252351_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // AdManager fills the content ad layout; onDelayedAdLoad repeats this call.
        AdManager.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotationCheck = display.getRotation();
        }
        // 0xffffffff selects theme-derived colors until onToolbarSwatchReady supplies a real one.
        applyThemeColors(0xffffffff);
    }
    /**
     * The track-info dialog inflates trackInfoView and keeps it in the field so onPrepareDialog
     * and onSaveInstanceState can reach its children; OK and cancel both clear showingTrackInfo.
     * The progress dialog's cancel stops a running lookup and removes the dialog, so the next
     * request builds a fresh one.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView =
                LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final Dialog dialog =
                        new AlertDialog.Builder(this)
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
                return dialog;

            case DIALOG_GETTING_TRACK_INFO:
                android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            contextItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }
    /**
     * Share is either promoted to an always-visible icon or removed. The refresh item is kept only
     * when needRefresh is set, and keeping its reference lets pending refresh progress be shown
     * right away.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }
    @Override
    public void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }

        contextItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * consumed stays false for items the method does not fully handle, letting the superclass try
     * them; the shuffle items apply their mode and then still fall through to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The scroll position is saved first because the expanded list replaces the adapter's
            // data and setupRecyclerAdapter scrolls back to the saved row.
            case R.id.refresh:
                saveListPosition();
                refreshPlaylist();
                consumed = true;
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Prefers the service's now-playing text when it has a current track, ignoring the
            // no_track placeholder, plus the URI for remote items; then the playlist's current
            // item; then a line naming the app. The share intent is sent in every case.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) shareText += " ";
                            shareText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                consumed = true;
                break;

            case R.id.goto_current_track:
                android.widget.Toast toast = android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG);
                toast.show();
                consumed = true;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }
    /**
     * Saving on pause keeps the list position and player state for restoreListPosition on the next
     * visit.
     */
    @Override public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }
    /**
     * Runs each time a managed dialog is shown. For track info it fills the title, or
     * track_has_no_title, and shows the artist, album, year, stream and description rows with
     * their heading and divider only when the text is non-empty. For the progress dialog it starts
     * the lookup for contextItem, or posts MissingItemRunnable when none is set.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled when the dialog was dismissed or its view was never inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    textView.setText(trackTitle);
                }

                View headerView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View dividerView = trackInfoView.findViewById(R.id.artist_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView =
                        trackInfoView.findViewById(R.id.album_heading);
                dividerView =
                        trackInfoView.findViewById(R.id.album_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView =
                        trackInfoView.findViewById(R.id.year_heading);
                dividerView =
                        trackInfoView.findViewById(R.id.year_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView =
                        trackInfoView.findViewById(R.id.description_heading);
                dividerView =
                        trackInfoView.findViewById(R.id.description_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the description's
                            // height is known and the offset can be applied.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem contextItem = this.contextItem;
            if (contextItem != null) {
                // Live streams fetch stream stats unless their URI failed last time, in which case
                // empty stats are shown at once; other items use TrackInfoCallback, reading tags
                // from an asset descriptor for assets and through StreamInfoTask otherwise.
                if (contextItem.type.isLiveStream()) {
                    if (isNewHtml(contextItem.uri)) {
                        this.contextItem = contextItem;
                        StreamInfoCallback infoCallback = new StreamInfoCallback(this,contextItem);
                        StreamInfoTask2 task = new StreamInfoTask2(infoCallback);
                        activeTask = task;
                        task.execute(new String[]{contextItem.uri});
                    } else {
                        showTrackInfo(contextItem,StreamStats.empty());
                    }
                } else {
                    this.contextItem = contextItem;
                    final TrackInfoCallback infoCallback = new TrackInfoCallback(this,contextItem);
                    if (contextItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoCallback);
                        activeTask = task;
                        try {
                            String url = contextItem.uri;
                            // Assets live under the playlist's folder when one is set; for example
                            // folder 'music' and URI 'a.mp3' open 'music/a.mp3'.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            android.content.res.AssetFileDescriptor afd = getAssets()
                                    .openFd(url);
                            task.execute(new android.content.res.AssetFileDescriptor[]{afd});
                        } catch (java.io.IOException ioe) {
                            ioe.printStackTrace();
                            activeTask = null;
                            this.contextItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(this, contextItem));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(infoCallback);
                        activeTask = task;
                        task.execute(new String[]{contextItem.uri});
                    }
                }
            } else {
                if (handler != null) handler.post(new MissingItemRunnable(this));
            }
        }
    }
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Maps the grant back to the ringtone type through the request code and uses the stored item.
     * The pending pair is cleared after every branch, including codes passed to the superclass.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermRequest = -1;
        pendingPermItem = -1;
    }
    /**
     * For expandable playlists, reads the manager's last status: EXPANDED triggers a fresh
     * expansion, SAVED reloads from the file with a max age of 86400000, and any other status
     * leaves the list as it is.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252351_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylistFromCache(maxAge);
            }
        }
    }
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override public void onResume() {
        super.onResume();
    }
    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Keys must match those read in onCreate, including the spelling 'LastBad7Html'. The
     * description scroll offset is read from the live view only while the dialog shows; otherwise
     * the key is not written and onCreate uses its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // contextItem is written only when a lookup was requested, so onCreate gets null
        // otherwise.
        if (contextItem != null) {
            outState.putParcelable("GettingTrackInfo", contextItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Binds the audio service unless already bound or a bind is pending, and registers the three
     * local receivers, each guarded by its field so a repeated onStart does not register twice;
     * onStop unregisters and nulls them. The player type preference is read into playerSource
     * here, and syncPlaybackUi runs with whatever audioService reference is held.
     */
    @Override public void onStart() {
        super.onStart();
        playerSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // A START intent with PLAYER_TYPE 3 is used only for binding here, not passed to
            // startService.
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252351.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252351.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252351.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        syncPlaybackUi();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, stops blinking, unbinds, unregisters the receivers and stops the progress loop
     * on timeView.
     */
    @Override public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio252351_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        // titleView and seekBar are nulled so they are looked up again after restart; a null
        // titleView also lets syncPlaybackUi set the title.
        titleView = null;

        seekBar = null;
        // Collapses the refresh indicator and clears any pending request, since the menu may be
        // rebuilt before the next expansion result.
        hideRefreshProgress();
    }
    /**
     * A color of -1 keeps the controls' background; the text color is applied either way, and
     * 0xffffffff falls back to the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }
    @Override protected void onUserLeaveHint() {
    }
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart; both branches take no
     * action.
     */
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
     * Handles the manager service's results. For LOADED and EXPANDED, the choice to hand the list
     * to the service is made against the old playlist before it is replaced, and the old repeat
     * and shuffle modes are carried onto the new one. LOADED also saves the list, refreshes the
     * playback UI and restarts blinking for paused playback; NOT_LOADED falls back to a full
     * expansion; EXPANDED and an ERROR_EXPANDING status hide the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252351.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service has no playlist or holds one matching the list shown
                // before this load.
                boolean setPlaylistToService = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio252351_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupRecyclerAdapter();
                    // Saving right after a load keeps the JSON file written with the carried-over
                    // modes.
                    savePlaylist();
                    if (setPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252351.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setPlaylistToService = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist loadedPlaylist = Radio252351_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupRecyclerAdapter();
                    if (setPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev542436.app514676.Radio252351.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.Radio252351.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException otherwise.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                    }
                }
            }
        }
    }

    /**
     * Takes no action on any broadcast, and onStart does not register it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist. STATE_CHANGED updates the
     * seek bar, time, title, buttons and blinker for the new state and redraws all rows;
     * POSITION_CHANGED updates the time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the
     * message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // The seek bar is looked up lazily here so later POSITION_CHANGED
                        // broadcasts can move it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // Stopping blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Preparing shows the pause button already and resets the position to 0:00
                    // until playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());

                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A pause starts the blink and leaves the time text as it was.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Rows are redrawn for every state so each row's play indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; text arriving while the service is
                // stopped is blanked unless the title already shows no_track, matching the Stopped
                // handling above.
                if (trackName == null || trackName.length() == 0 ) {
                    trackName = getString(R.string.no_track);
                }

                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        trackName = "";
                }

                setTitleText(trackName);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }
    // Brings the cache states of the playlist's items in line with the cache files and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; every step reads the playlist and services through it.
         */
        Radio252351 owner;

        /**
         * Rows are redrawn only when the background pass reported a change and was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected void onCancelled(){
        }
        /**
         * Walks every playlist item with a cache entry. A cached flag whose file is missing, or
         * whose caching is disabled, is cleared; an unflagged DOWNLOADED entry is flagged when its
         * file exists and reset to NONE when not. With a bound audio service, QUEUED entries also
         * start downloading when auto-download is on, PLAYING or STREAMING marks on items other
         * than the current one become STOPPED, and the current item is marked STREAMING, PLAYING
         * or PAUSED. Returns whether anything changed.
         */
        @Override
        protected Object doInBackground( Object[] params) {
            Playlist playlist = owner.playlist;
            boolean ret = false;
            if (playlist != null && owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean offlineEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;
                if (owner.audioService != null) {
                    boolean samePlaylist =
                        owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist the current item is
                    // AudioItem.empty() and samePlaylist is false, so the final marking block does
                    // not run for any row.
                    currentItem = (samePlaylist) ? owner.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i=0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (owner.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // cacheEnabled false makes every file count as missing, so
                                    // turning caching off clears all cached flags on the next
                                    // pass.
                                    boolean fileExists = cacheEnabled &&
                                        owner.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                    } else {
                                        owner.cacheService.setFlag(uri, false);
                                        ret = true;
                                    }
                                } else {
                                    // If no linked cache user and not downloaded,
                                    // check if can use existing cache.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = cacheEnabled &&
                                            owner.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                        // A DOWNLOADED entry counts as changed whichever way the
                                        // file check goes.
                                        if (fileExists) {
                                            owner.cacheService.setFlag(uri, true);
                                        } else {
                                            owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        ret = true;
                                    }
                                }
                                // The state is read from the cacheItem entry fetched at the top of
                                // this iteration, not after the setState calls above.
                                CacheItem.CacheState state = cacheItem.state;
                                // The download is started only for downloadable items that are not
                                // live streams, even when they are queued.
                                if (offlineEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark survives only on the service's
                                    // current item in this playlist; every other such mark becomes
                                    // STOPPED.
                                    if (!samePlaylist || !isCurrent) {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        ret = true;
                                    }
                                }
                            }
                            // Runs for the current item whether or not it has a cache entry, so a
                            // playing track is marked even before its first cache pass.
                            if (samePlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    // Streaming playback is marked STREAMING and other playback
                                    // PLAYING; stopped playback leaves the mark as it was.
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.STREAMING
                                        );
                                    } else {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    ret = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    ret = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; the queue,
                    // playing-mark and current-item steps are skipped.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = cacheEnabled &&
                                            owner.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    // An existing file means no change, so continue skips the ret
                                    // update below.
                                    if (fileExists) continue;
                                    owner.cacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = cacheEnabled &&
                                                owner.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (fileExists) {
                                            owner.cacheService.setFlag(uri, true);
                                        } else {
                                            owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        // Entries that are neither cached nor DOWNLOADED count as
                                        // unchanged.
                                        continue;
                                    }
                                }
                                ret = true;
                            }
                        }
                    }
                }
        } else if (owner.playlist != null) {
            AudioCacheService cacheService = owner.cacheService;
        }
        return Boolean.valueOf(ret);
    }
    }

    /** Live-stream stats listener of the track-info dialog (built from the loose TrackLoadCallback). */
    static final class StreamInfoCallback implements StreamInfoTask2.DownloadListener2 {
        private final Radio252351 radio;
        private final AudioItem item;

        StreamInfoCallback(Radio252351 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /**
         * Hands the stats to showTrackInfo, which clears the lookup state and posts the dialog
         * swap to the handler.
         */
        @Override
        public void onStreamStats(StreamStats stats) {
            radio.showTrackInfo(item, stats);
        }

        /**
         * Only IO and parse errors record the URI in lastBadHtml, so the next info request for
         * that stream skips the fetch and shows empty stats; other error codes allow a retry. The
         * lookup state is cleared either way, and MissingItemRunnable closes the progress dialog
         * with a toast.
         */
        @Override
        public void onError(String uri, int code) {
            if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                radio.lastBadHtml = uri;
            }
            radio.activeTask = null;
            radio.contextItem = null;
            radio.handler.post(new MissingItemRunnable(radio));
        }
    }

    /** File-tag listener of the track-info dialog (built from the loose TrackInfoLoadListener). */
    static final class TrackInfoCallback implements TrackInfoListener {
        private final Radio252351 radio;
        private final AudioItem item;

        TrackInfoCallback(Radio252351 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /**
         * Swaps the dialogs directly rather than posting, unlike the stream path. A null info
         * falls back to the item's title with empty artist, album and year; a non-null info with
         * an empty title also uses the item's title, so info.title must be non-null whenever info
         * is.
         */
        @Override
        public void onTrackInfo(TrackInfo info) {
            radio.activeTask = null;
            radio.contextItem = null;
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            radio.trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
            radio.trackInfoArtist = info != null ? info.artist : "";
            radio.trackInfoAlbum = info != null ? info.album : "";
            radio.trackInfoYear = info != null ? info.year : "";
            // Tag lookups have no stream stats, so the stream row is emptied and onPrepareDialog
            // hides it.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** An asset that cannot be opened: title and description only (built from the loose ShowTrackInfoTask). */
    static final class AssetErrorRunnable implements Runnable {
        private final Radio252351 radio;
        private final AudioItem item;

        AssetErrorRunnable(Radio252351 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /**
         * Every field is reset, including the stream section, so values from a previous lookup
         * cannot show in this dialog.
         */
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

    /** No track info: closes the progress dialog with a toast (built from the loose TrackInfoErrorTask). */
    static final class MissingItemRunnable implements Runnable {
        private final Radio252351 radio;

        MissingItemRunnable(Radio252351 radio) {
            this.radio = radio;
        }

        /**
         * Removes the progress dialog before the toast, so the user is not left with a spinner
         * after a failed or missing lookup.
         */
        @Override
        public void run() {
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
